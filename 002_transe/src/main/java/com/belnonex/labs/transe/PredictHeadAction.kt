package com.belnonex.labs.transe

/**
 * ヘッドの予測を行うもののアルゴリズムのアクション部分を抽出したもの
 *
 */
private fun TransE.predictHeadAction(
  map: MutableMap<String, Double>, index: Int,
  vecCC: DoubleArray, value: DoubleArray
) {
  val ent = id2entity[index]!!
  // Overwrites any earlier distance stored for the same entity name.
  val dist = euc.d(vecCC, value)
  map[ent] = dist
}
