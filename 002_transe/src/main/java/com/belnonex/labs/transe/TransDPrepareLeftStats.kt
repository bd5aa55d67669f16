package com.belnonex.labs.transe

// Per relation: mean and variance of how many left entities each key maps to.
internal fun TransD.prepareLeftStatistics() {
    for (i in 0 until relationNum) {
        var totalLeftPerRelation = 0
        var sqrLeftPerRelation = 0.0

        // Divisor is the number of keys; an empty map yields NaN for both mean and variance.
        val currentLefts = leftEntity[i]!!.size
        for ((_, entityList) in leftEntity[i]!!) {
            totalLeftPerRelation += entityList.size
            // Accumulated as Double so large counts do not overflow Int; e.g. sizes 1 and 3 give
            // sum 4, squares 10.
            sqrLeftPerRelation += sqr(entityList.size.toDouble())
        }
        leftMean[i] = totalLeftPerRelation.toDouble() / currentLefts
        // Variance as E[x^2] - mean^2
        leftVar[i] = (sqrLeftPerRelation / currentLefts) - sqr(leftMean[i]!!)
    }
}
