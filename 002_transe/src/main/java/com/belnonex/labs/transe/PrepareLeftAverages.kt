/*
 * For each relation index, leftNum receives the mean of that relation's leftEntity map values, or
 * NaN when the map is empty.
 */
package com.belnonex.labs.transe

internal fun TransE.prepareLeftAverages() {
    (0 until relationNum).forEach {
        leftNum[it] = leftEntity[it]!!.values.average()
    }
}
