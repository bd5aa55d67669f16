/*
 * Fills both length-m vectors of every relation from randn, then passes only the transfer vector
 * to norm.
 */
package com.belnonex.labs.transe

internal fun TransD.initRelationVectors() {
    for (j in 0 until relationNum) {
        val rV = relationVec[j]
        val rtV = relationTransVec[j]
        var ii = 0
        while (ii < m) {
            rV[ii] = randn(0.0, 1.0 / m, -1.0, 1.0)
            rtV[ii] = randn(0.0, 1.0 / m, -1.0, 1.0)
            ii++
        }
        norm(rtV, m)
    }
}
