package com.belnonex.labs.transe

// Per relation: mean and variance of how many right entities each key maps to.
internal fun TransD.prepareRightStatistics() {
    for (i in 0 until relationNum) {
        var totalRightPerRelation = 0
        var sqrRightPerRelation = 0.0

        // Divisor is the number of keys; an empty map yields NaN for both mean and variance.
        val currentRights = rightEntity[i]!!.size
        for ((_, entityList) in rightEntity[i]!!) {
            totalRightPerRelation += entityList.size
            // Accumulated as Double so large counts do not overflow Int; e.g. sizes 2 and 4 give
            // sum 6, squares 20.
            sqrRightPerRelation += sqr(entityList.size.toDouble())
        }
        rightMean[i] = totalRightPerRelation.toDouble() / currentRights
        // Variance as E[x^2] - mean^2
        rightVar[i] = (sqrRightPerRelation / currentRights) - sqr(rightMean[i]!!)
    }
}
