package com.belnonex.labs.transe

/**
 * [ee1] and [ee2] each hold a single value, read when the update runs.
 */
internal class TransDPredictRelation0Update(rVec: DoubleArray, transD: TransD, r: Int, val ee1: DoubleArray, val ee2: DoubleArray, h: DoubleArray, t: DoubleArray, val predict: MutableMap<String, Double>) :
        () -> Unit by ({
    val rProjVec = transD.relationTransVec[r]

    val tmp1 = DoubleArray(transD.m)
    val tmp2 = DoubleArray(transD.m)
    for (ii in 0 until transD.m) {
        // ee1 and ee2 are read here, so their values at run time are used.
        tmp1[ii] = ee1[0] * rProjVec[ii]
        tmp2[ii] = ee2[0] * rProjVec[ii]
        // Entries at index n and beyond keep only the projected term.
        if (ii < transD.n) {
            tmp1[ii] += h[ii]
            tmp2[ii] += t[ii]
        }
    }
    /**
     * Scores the distance between the projected tail minus the projected head and the relation
     * vector.
     */
    val predict1 = transD.euc.d(transD.arraySub(tmp2, tmp1), rVec)
    /**
     * Writes to the shared map are locked; an unknown id throws.
     */
    synchronized(predict) { predict[transD.id2relation[r]!!] = predict1 }
})
