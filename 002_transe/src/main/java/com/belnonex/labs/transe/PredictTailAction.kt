/*
 * Records the distance from vecC to value under the entity named by index, locking the shared map.
 */
package com.belnonex.labs.transe

/**
 * テールの予測を行うもののアルゴリズムのアクション部分を抽出したもの
 *
 */
internal fun TransE.predictTailAction(
  vecC: DoubleArray, value: DoubleArray, map: MutableMap<String, Double>,
  index: Int
) {
  val dist = euc.d(vecC, value)
  synchronized(map) {
    map[id2entity[index]!!] = dist
  }
}
