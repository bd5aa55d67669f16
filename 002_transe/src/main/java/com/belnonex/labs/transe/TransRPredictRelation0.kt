/*
 * Scores one candidate relation: projects the head and tail embeddings through that relation's
 * matrix, combines the projections with transR.arraySub, and scores the result against the
 * relation vector value with transR.euc.d.
 */
package com.belnonex.labs.transe

internal fun transRPredictRelation0(transR: TransR, value: DoubleArray, index: Int, headVec: DoubleArray, tailVec: DoubleArray, map: MutableMap<String, Double>) {
    // ?: -> distance(h_r_E - t_r_E, r_E)
    val e1Vec: DoubleArray = DoubleArray(transR.m)
    val e2Vec: DoubleArray = DoubleArray(transR.m)
    // a_r_E_Vec = self.A[relation_id] @ self.entity_emb[entity_id].T
    val aRelationId = transR.a[index]
    for (mIdx in 0 until transR.m) {
        for (nIdx in 0 until transR.n) {
            e1Vec[mIdx] += aRelationId[nIdx][mIdx] * headVec[nIdx]
            e2Vec[mIdx] += aRelationId[nIdx][mIdx] * tailVec[nIdx]
        }
    }

    // ?: -> distance(h_r_E - t_r_E, r_E)
    val sub = transR.arraySub(e2Vec, e1Vec)

    // これを予測したい
    val relation = transR.euc.d(sub, value)

    // The lock is there because calls for different relations may fill this map from several
    // threads.
    synchronized(map) {
        map[transR.id2relation[index]!!] = relation
    }
}
