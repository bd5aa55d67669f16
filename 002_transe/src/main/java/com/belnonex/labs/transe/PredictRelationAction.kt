package com.belnonex.labs.transe

/**
 * リレーションの予測を行うもののアルゴリズムのアクション部分を抽出したもの
 *
 */
private fun TransE.predictRelationAction(
  map: MutableMap<String, Double>, index: Int,
  vecCC: DoubleArray, value: DoubleArray
) {
  val ent = id2relation[index]!!
  // Stores the distance under the relation name, replacing any earlier value.
  val dist = euc.d(vecCC, value)
  map[ent] = dist
}
