package com.belnonex.labs.transe

/**
 * リレーションの予測を行うもののアルゴリズムのアクション部分を抽出したもの
 *
 */
internal fun TransE.predictRelationAction(
  map: MutableMap<String, Double>, index: Int,
  vecC: DoubleArray, value: DoubleArray
) {
  val ent = id2relation[index]!!
  // Stores the distance under the relation name, replacing any earlier value. Workers share the
  // map, so the write is locked.
  val dist = euc.d(vecC, value)
  synchronized(map) { map[ent] = dist }
}
