/*
 * Orders (name, distance) pairs by distance, smallest first, so tail predictions can be sorted.
 */
package com.belnonex.labs.transe

/**
 * テール予測手法のソートのための比較を行う
 *
 */
private class PredictTailComparator : Comparator<Pair<String, Double>> {
    override fun compare(
        o1: Pair<String, Double>,
        o2: Pair<String, Double>
    ): Int = o1.second compareTo o2.second
}
