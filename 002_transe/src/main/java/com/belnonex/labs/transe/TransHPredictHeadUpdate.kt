package com.belnonex.labs.transe

internal suspend fun TransH.predictHeadUpdate(
    candidate: DoubleArray,
    r_transfer: DoubleArray,
    h: DoubleArray,
    map: MutableMap<String, Double>,
    id: Int
) {
    val vec = DoubleArray(n)
    var sum = .0
    for (ii in 0 until n) {
        sum += r_transfer[ii] * candidate[ii]
    }
    for (ii in 0 until n) {
        // vec starts at zero, so this projects candidate onto the hyperplane with normal
        // r_transfer: candidate minus (candidate·w)w.
        vec[ii] = vec[ii] + candidate[ii] - sum * r_transfer[ii]
    }
    // The distance is stored under the entity's name; the map is shared, so writes are
    // synchronized.
    var L2_ = euc.d(h, vec)
    synchronized(map) {
        map[id2entity[id]!!] = L2_
    }
}
