/*
 * Projects one candidate tail embedding through a relation matrix, scores the result against vecC
 * with transR.euc.d, and records the score under that entity's name.
 */
package com.belnonex.labs.transe

internal fun transRPredictTail0(transR: TransR, value: DoubleArray, aRelationId: Array<DoubleArray>, vecC: DoubleArray, map: MutableMap<String, Double>, index: Int) {
    // a_r_E_vec = self.A[relation_id] @ self.entity_emb[headId/tailId].T
    val e2Vec: DoubleArray = DoubleArray(transR.m)
    for (mIdx in 0 until transR.m) {
        for (nIdx in 0 until transR.n) {
            e2Vec[mIdx] += aRelationId[nIdx][mIdx] * value[nIdx]
        }
    }

    // このtail候補(entity)について距離を算出する
    val tail = transR.euc.d(vecC, e2Vec)
    // Writes are locked because this map may be filled from several threads.
    synchronized(map) {
        map[transR.id2entity[index]!!] = tail
    }
}
