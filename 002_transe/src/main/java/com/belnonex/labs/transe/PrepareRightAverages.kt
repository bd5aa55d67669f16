package com.belnonex.labs.transe

/**
 * For each relation index, rightNum receives the mean of that relation's rightEntity map values,
 * or NaN when the map is empty.
 */
internal fun TransE.prepareRightAverages() {
    (0 until this.relationNum).forEach {
        rightNum[it] = rightEntity[it]!!.values.average()
    }
}
