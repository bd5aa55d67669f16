/*
 * Sorts scored pairs by their Double second value, smallest first.
 */
package com.belnonex.labs.transe

import kotlin.comparisons.compareValues

/**
 * Orders predictions by ascending score.
 */
class TransDPredictTail0SortedBy1 : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>) = compareValues(a.second, b.second)
}
