package com.belnonex.labs.transe

// Helper for computing TransH left side statistics.
// Stores, per relation, the mean and variance of the number of entries per left entity.
fun TransH.prepareLeftStats() {
    for (rel in 0..<relationNum) {
        // A relation with no left entities makes this zero, so the mean and variance come out NaN.
        val leftCount = leftEntity[rel]!!.size.toDouble()
        var sum = 0
        var sqrSum = 0.0

        for (entry in leftEntity[rel]!!.entries) {
            val s = entry.value.size
            sum += s
            sqrSum += sqr(s.toDouble())
        }

        leftMean[rel] = sum.toDouble() / leftCount
        // Variance as mean of squares minus squared mean, e.g. sizes 1 and 3 give 5 minus 4, which
        // is 1.
        leftVar[rel] = sqrSum / leftCount - sqr(leftMean[rel]!!)
    }
}
