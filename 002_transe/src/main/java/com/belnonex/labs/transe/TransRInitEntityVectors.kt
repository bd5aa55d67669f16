/*
 * Fills one initbatch-sized batch of entityVec rows with randn values, then passes each row to
 * norm.
 */
package com.belnonex.labs.transe

@Suppress("NOTHING_TO_INLINE")
internal inline fun TransR.initEntityVectors(index: Int) {
    val start = index * initbatch
    val end = (index + 1) * initbatch - 1
    for (j in start..end) {
        // The last batch can pass entityNum: initbatch 100, entityNum 250, index 2 stops after
        // 249.
        if (j >= entityNum) break
        val eV = entityVec[j]
        for (ii in 0 until n) {
            eV[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
        }
        norm(eV)
    }
}
