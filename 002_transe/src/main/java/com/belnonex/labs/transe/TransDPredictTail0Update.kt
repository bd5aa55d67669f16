/*
 * Scores one candidate tail entity the same way as the head case: project, measure the distance to
 * vecC, then record it by name.
 */
package com.belnonex.labs.transe

internal class TransDPredictTail0Update(transD: TransD, tailVec: DoubleArray, t: Int, relTransVec: DoubleArray, vecC: DoubleArray, val predict: MutableMap<String, Double>) :
        () -> Unit by ({
    val tmp1 = DoubleArray(transD.m)
    var ee2 = 0.0
    val tProjVec = transD.entityTransVec[t]
    for (ii in 0 until transD.n) ee2 += tProjVec[ii] * tailVec[ii]
    for (ii in 0 until transD.m) {
        tmp1[ii] = ee2 * relTransVec[ii]
        // Positions at or past n keep only ee2 times the transfer vector.
        if (ii < transD.n) tmp1[ii] += tailVec[ii]
    }
    val predict1 = transD.euc.d(vecC, tmp1)
    synchronized(predict) { predict[transD.id2entity[t]!!] = predict1 }
})
