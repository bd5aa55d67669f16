/*
 * Mirrors the left-side statistics, but over rightEntity, filling rightMean and rightVar per
 * relation.
 */
package com.belnonex.labs.transe

@Suppress("NOTHING_TO_INLINE")
internal inline fun TransR.prepareRightStats() {
    for (i in 0 until relationNum) {
        var sum1 = 0.0
        var sum2 = 0.0
        var sum3 = 0.0
        for (v in rightEntity[i]!!.values) {
            sum1 += 1
            sum2 += v.count()
            // Counts 2 and 4 give a mean of 3 and a mean of squares of 10.
            sum3 += sqr(v.count().toDouble())
        }
        rightMean[i] = sum2 / sum1
        // Those give variance 10 - 9 = 1; an empty map yields NaN here.
        rightVar[i] = sum3 / sum1 - sqr(rightMean[i]!!)
    }
}
