package com.belnonex.labs.transe

internal suspend fun TransH.predictTailUpdate(
    candidate: DoubleArray,
    r_transfer: DoubleArray,
    l: DoubleArray,
    map: MutableMap<String, Double>,
    id: Int
) {
    val l_ = DoubleArray(n)
    var l_sum = 0.0
    for (ii in 0 until n) {
        l_sum += r_transfer[ii] * candidate[ii]
    }
    for (ii in 0 until n) {
        // This projects candidate with the normal r_transfer; l_ starts at zero, so += acts as
        // an assignment.
        l_[ii] += candidate[ii] - l_sum * r_transfer[ii]
    }
    // The score is the distance from l to the projected candidate, keyed by the entity's name.
    val L2_ = euc.d(l, l_)
    synchronized(map) {
        map[id2entity[id]!!] = L2_
    }
}
