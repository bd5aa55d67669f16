package com.belnonex.labs.transe

// Helper for computing TransH right side statistics.
// Stores, per relation, the mean and variance of the number of entries per right entity.
fun TransH.prepareRightStats() {
    for (rel in 0..<relationNum!!) {
        // A relation with no right entities makes this zero, so the mean and variance come out
        // NaN.
        val rigLef = rightEntity!![rel]!!.size.toDouble()
        var lef = 0
        var rig = 0.0

        for (entry in rightEntity!![rel]!!.entries) {
            val s = entry.value.size
            lef += s
            rig += sqr(s.toDouble())
        }

        rightMean!![rel] = (lef.toDouble() / rigLef).toDouble()
        // Variance as mean of squares minus squared mean, e.g. sizes 2 and 2 give 4 minus 4, which
        // is 0.
        rightVar!![rel] = rig / rigLef - sqr(rightMean!![rel]!!)
    }
}
