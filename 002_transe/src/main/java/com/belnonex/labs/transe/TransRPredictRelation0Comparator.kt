/*
 * Orders name–score pairs ascending by score only; the name never breaks ties.
 */
package com.belnonex.labs.transe

private class TransRPredictRelation0Comparator<V: Comparable<V>> : Comparator<Pair<String, V>> {
    override fun compare(a: Pair<String, V>, b: Pair<String, V>): Int {
        return compareValues(a.second, b.second)
    }
}
