/*
 * Orders pairs ascending by their Double second value, lowest score first.
 */
package com.belnonex.labs.transe

private class TransHPredictHeadSort : Comparator<Pair<*, Double>> {
    override fun compare(o1: Pair<*, Double>, o2: Pair<*, Double>): Int = compareValues(o1.second, o2.second)
}
