/*
 * Fills the first m entries of every relationVec array with randn(0.0, 1.0 / m, -1.0, 1.0).
 */
package com.belnonex.labs.transe

@Suppress("NOTHING_TO_INLINE")
internal inline fun TransR.initRelationVectors() {
    for (it in relationVec) {
        for (i in 0 until m) {
            it[i] = randn(0.0, 1.0 / m, -1.0, 1.0)
        }
    }
}
