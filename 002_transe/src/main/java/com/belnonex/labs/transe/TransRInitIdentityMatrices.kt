/*
 * Sets the first m entries of every row of each matrix in a to one on the diagonal and zero
 * elsewhere.
 */
package com.belnonex.labs.transe

@Suppress("NOTHING_TO_INLINE")
internal inline fun TransR.initIdentityMatrices() {
    for (matrix in a) {
        for ((jj, array) in matrix.withIndex()) {
            for (i in 0 until m) {
                array[i] = if (i == jj) 1.0 else 0.0
            }
        }
    }
}
