/*
 * Refills each relation vector via randn, skipping the norm2one scaling randomizeAndNormalize
 * applies.
 */
package com.belnonex.labs.transe

fun TransH.randomizeRelationVectors() {
    relationVec.forEach { relVec ->
        for (ii in 0..<n) {
            relVec[ii] = randn(0.0, nInvert, -1.0, 1.0)
        }
    }
}
