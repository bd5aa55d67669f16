/*
 * Projects l and h onto the hyperplane with normal a[id], then scores the projected h minus
 * projected l against r with euc.d, keyed by the relation's name.
 */
package com.belnonex.labs.transe

internal suspend fun TransH.predictRelationUpdate(
    r: DoubleArray,
    id: Int,
    l: DoubleArray,
    h: DoubleArray,
    map: MutableMap<String, Double>
) {
    val l_ = DoubleArray(n)
    val h_ = DoubleArray(n)
    val r_transfer = a[id]
    var l_sum = .0
    var h_sum = .0
    for (ii in 0 until n) {
        l_sum += r_transfer[ii] * l[ii]
        h_sum += r_transfer[ii] * h[ii]
    }
    for (ii in 0 until n) {
        l_[ii] += l[ii] - l_sum * r_transfer[ii]
        h_[ii] += h[ii] - h_sum * r_transfer[ii]
    }
    var L2_ = euc.d(arraySub(h_, l_), r)
    // Concurrent calls share map, hence the lock.
    synchronized(map) {
        map[id2relation[id]!!] = L2_
    }

}
