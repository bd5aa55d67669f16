package com.belnonex.labs.transe

// Initializes the entity vectors belonging to one batch of size initbatch.
internal fun TransE.initEntityBatch(batchIndex: Int) {
    (batchIndex * initbatch until (batchIndex + 1) * initbatch).forEach {
        // The last batch can overrun entityNum; return stops the whole batch, since later indices
        // are larger still.
        if (it >= entityNum) return
        val eV = entityVec[it]

        for (ii in 0 until n) {
            eV[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
        }
        norm(eV)
    }
}
