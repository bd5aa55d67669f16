package com.belnonex.labs.transe

// Initializes the entity vectors belonging to one batch of size initbatch.
internal fun TransD.initEntityVectors(batch: Int) {
    // Batch b covers indices b*initbatch up to (b+1)*initbatch-1, e.g. batch 2 of size 100 covers
    // 200..299.
    for (j in batch * initbatch until (batch + 1) * initbatch) {
        // The last batch may be partial, so stop at entityNum.
        if (j >= entityNum) break
        val eV = entityVec[j]
        val etV = entityTransVec[j]

        for (ii in 0 until n) {
            eV[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
            etV[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
        }
        norm(eV, n)
        norm(etV, n)
    }
}
