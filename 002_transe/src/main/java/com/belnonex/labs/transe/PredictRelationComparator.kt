/*
 * Orders (name, distance) pairs by distance, smallest first, so relation predictions can be
 * sorted.
 */
package com.belnonex.labs.transe

/**
 * リレーション予測のソートのための比較を行う
 *
 */
private class PredictRelationComparator : Comparator<Pair<String, Double>> {
    override fun compare(
        o1: Pair<String, Double>,
        o2: Pair<String, Double>
    ): Int = o1.second compareTo o2.second
}
