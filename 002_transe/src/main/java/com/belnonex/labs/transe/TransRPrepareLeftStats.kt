/*
 * For each relation, computes the mean and variance of the per-key value counts in leftEntity.
 */
package com.belnonex.labs.transe

@Suppress("NOTHING_TO_INLINE")
internal inline fun TransR.prepareLeftStats() {
    for (i in 0 until relationNum) {
        var sum1 = 0.0
        var sum2 = 0.0
        var sum3 = 0.0
        for (v in leftEntity[i]!!.values) {
            sum1 += 1
            sum2 += v.count()
            sum3 += sqr(v.count().toDouble())
        }
        // A relation with an empty map gives 0/0, so NaN.
        leftMean[i] = sum2 / sum1
        // Variance is mean of squares minus squared mean: counts 1 and 3 give 5 - 4 = 1.
        leftVar[i] = sum3 / sum1 - sqr(leftMean[i]!!)
    }
}
