/*
 * Fills the n components of every relation vector via randn, calls norm on each, then logs
 * completion.
 */
package com.belnonex.labs.transe

internal fun TransE.initRelationVectors() {
    relationVec.forEach {
        for (ii in 0 until n) {
            it[ii] = randn(0.0, nInvert, -sixInvertNSqrt, sixInvertNSqrt)
        }
        norm(it)
    }

    logger.info { "Relations initialization is finished." }
}
