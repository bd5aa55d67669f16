/*
 * Scores one candidate head entity. It projects the entity's vector with the relation transfer
 * vector, measures the distance to vecC, and records it under the entity's name.
 */
package com.belnonex.labs.transe

internal class TransDPredictHead0Update(transD: TransD, headVec: DoubleArray, h: Int, relTransVec: DoubleArray, vecC: DoubleArray, val predict: MutableMap<String, Double>) :
        () -> Unit by ({
    val tmp1 = DoubleArray(transD.m)
    var ee1 = 0.0
    val hProjVec = transD.entityTransVec[h]
    for (ii in 0 until transD.n) ee1 += hProjVec[ii] * headVec[ii]
    for (ii in 0 until transD.m) {
        tmp1[ii] = ee1 * relTransVec[ii]
        // Only the first n positions get the entity vector added, so positions n..m-1 hold just
        // the projection term.
        if (ii < transD.n) tmp1[ii] += headVec[ii]
    }
    val predict1 = transD.euc.d(vecC, tmp1)
    /**
     * The lock keeps writes from several tasks that share this map from interleaving.
     */
    synchronized(predict) { predict[transD.id2entity[h]!!] = predict1 }
})
