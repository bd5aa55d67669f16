package com.belnonex.labs.transe

// Helper for computing TransH right side statistics.
// Stores, per relation, the mean and variance of the number of entries per right entity.
fun TransH.prepareRightStats() {
    for (rel in 0..<relationNum) {
        // A relation with no right entities makes this zero, so the mean and variance come out
        // NaN.
        val rightCount = rightEntity[rel]!!.size.toDouble()
        var sum = 0
        var sqrSum = 0.0

        for (entry in rightEntity[rel]!!.entries) {
            val s = entry.value.size
            sum += s
            sqrSum += sqr(s.toDouble())
        }

        rightMean[rel] = sum.toDouble() / rightCount
        // Variance as mean of squares minus squared mean, e.g. sizes 2 and 2 give 4 minus 4, which
        // is 0.
        rightVar[rel] = sqrSum / rightCount - sqr(rightMean[rel]!!)
    }
}
