/*
 * For one head entity, pairs every relation with every entity as tail and adds the name triple
 * wherever the tail vector lies closer than score to head plus relation.
 */
package com.belnonex.labs.transe

/**
 * ソースエンティティ、ターゲットエンティティ、リレーションを与えて実際にKG構築を行うもの
 * 特定のエンティティを入力として与えた場合の構築アルゴリズムのアクション部分を抽出したもの
 *
 */
internal fun TransE.constructKgAction(
  vecH: DoubleArray, score: Double, ret: MutableList<Triple<String, String, String>>,
  indexH: Int
) = relationVec.withIndex().forEach { (indexR, vecR) ->
  entityVec.withIndex().forEach { (indexT, vecT) ->
    val distance = euc.d(vecT, arrayAdd(vecH, vecR))
    if (distance < score) {
      logger.debug("Distance: $distance")
      // Locks ret so that concurrent callers can add to it.
      synchronized(ret) {
        ret.add(
          Triple(
            id2entity[indexH]!!,
            id2relation[indexR]!!,
            id2entity[indexT]!!
          )
        )
      }
    }
  }
}
