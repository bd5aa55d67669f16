package com.belnonex.labs.transe

internal suspend fun TransH.predictHeadUpdate(
    r: DoubleArray,
    r_transfer: DoubleArray,
    h: DoubleArray,
    lhs: MutableMap<String, Double>,
    id: Int
) {
    val vec = DoubleArray(n)
    var sum = .0
    for (ii in 0 until n) {
        sum += r_transfer[ii] * r[ii]
    }
    for (ii in 0 until n) {
        // vec starts at zero, so this projects r onto the hyperplane with normal r_transfer: r
        // minus (r·w)w.
        vec[ii] = vec[ii] + r[ii] - sum * r_transfer[ii]
    }
    // The distance is stored under the entity's name; the map is shared, so writes are
    // synchronized.
    var L2_ = euc.d(h, vec)
    synchronized(lhs) {
        lhs[id2entity[id]!!] = L2_
    }
}
