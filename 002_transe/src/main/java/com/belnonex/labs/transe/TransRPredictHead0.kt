/*
 * Projects one candidate head embedding through a relation matrix, scores the result against vecC
 * with transR.euc.d, and records the score under that entity's name.
 */
package com.belnonex.labs.transe

internal fun transRPredictHead0(transR: TransR, value: DoubleArray, aRelationId: Array<DoubleArray>, vecC: DoubleArray, map: MutableMap<String, Double>, index: Int) {
    // a_r_E_vec = self.A[relation_id] @ self.entity_emb[head_id].T
    val e1Vec: DoubleArray = DoubleArray(transR.m)
    for (mIdx in 0 until transR.m) {
        for (nIdx in 0 until transR.n) {
            // The matrix is indexed [n][m], so this multiplies by its transpose.
            e1Vec[mIdx] += aRelationId[nIdx][mIdx] * value[nIdx]
        }
    }

    // このhead候補(entity)について距離を算出する
    val head = transR.euc.d(vecC, e1Vec)
    synchronized(map) {
        map[transR.id2entity[index]!!] = head
    }
}
