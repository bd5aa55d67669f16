package com.belnonex.labs.transe

// Randomizes the entity vectors that belong to the given initialization batch.
fun TransH.randomizeEntityVectors(batch: Int) {
    // Batch b covers indices b*initbatch up to (b+1)*initbatch; the last batch may run short.
    for (t in batch * initbatch until (batch + 1) * initbatch) {
        if (t >= entityNum) break
        val eV = entityVec[t]

        for (ii in 0..<n) {
            // Components are bounded by plus or minus sixInvertNSqrt.
            eV[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
        }
    }
}
