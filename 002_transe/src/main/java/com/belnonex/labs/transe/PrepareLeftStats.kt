package com.belnonex.labs.transe

// Helper for computing TransH left side statistics.
// Stores, per relation, the mean and variance of the number of entries per left entity.
fun TransH.prepareLeftStats() {
    for (rel in 0..<relationNum!!) {
        // A relation with no left entities makes this zero, so the mean and variance come out NaN.
        val lefRig = leftEntity!![rel]!!.size.toDouble()
        var lef = 0
        var rig = 0.0

        for (entry in leftEntity!![rel]!!.entries) {
            val s = entry.value.size
            lef += s
            rig += sqr(s.toDouble())
        }

        leftMean!![rel] = (lef.toDouble() / lefRig).toDouble()
        // Variance as mean of squares minus squared mean, e.g. sizes 1 and 3 give 5 minus 4, which
        // is 1.
        leftVar!![rel] = rig / lefRig - sqr(leftMean!![rel]!!)
    }
}
