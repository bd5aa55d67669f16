package com.belnonex.labs.transe

// Fills each vector of a with random values and scales it to unit length.
fun TransH.randomizeAndNormalize() {
    a.forEach { norma ->
        for (ii in 0..<n) norma[ii] = randn(0.0, nInvert, -1.0, 1.0)
        // Scaling runs after all n components are drawn.
        norm2one(norma)
    }
}
