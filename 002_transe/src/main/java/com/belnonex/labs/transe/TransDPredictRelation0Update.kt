/*
 * Scores one relation for a head and tail pair. It projects both entities with the relation's
 * transfer vector, using the precomputed ee1 and ee2 dot products, and stores the distance under
 * the relation's name.
 */
package com.belnonex.labs.transe

internal class TransDPredictRelation0Update(rVec: DoubleArray, transD: TransD, r: Int, val ee1: Double, val ee2: Double, h: DoubleArray, t: DoubleArray, val predict: MutableMap<String, Double>) :
        () -> Unit by ({
    val rProjVec = transD.relationTransVec[r]

    val tmp1 = DoubleArray(transD.m)
    val tmp2 = DoubleArray(transD.m)
    for (ii in 0 until transD.m) {
        tmp1[ii] = ee1 * rProjVec[ii]
        tmp2[ii] = ee2 * rProjVec[ii]
        if (ii < transD.n) {
            tmp1[ii] += h[ii]
            tmp2[ii] += t[ii]
        }
    }
    /**
     * The score is the distance between the projected tail minus the projected head and rVec.
     */
    val predict1 = transD.euc.d(transD.arraySub(tmp2, tmp1), rVec)
    synchronized(predict) { predict[transD.id2relation[r]!!] = predict1 }
})
