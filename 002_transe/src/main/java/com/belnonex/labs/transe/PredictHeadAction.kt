package com.belnonex.labs.transe

/**
 * ヘッドの予測を行うもののアルゴリズムのアクション部分を抽出したもの
 *
 */
internal fun TransE.predictHeadAction(
  map: MutableMap<String, Double>, index: Int,
  vecC: DoubleArray, value: DoubleArray
) {
  val ent = id2entity[index]!!
  // Overwrites any earlier distance stored for the same entity name. Workers share the map, so
  // the write is locked.
  val dist = euc.d(vecC, value)
  synchronized(map) { map[ent] = dist }
}
