/*
 * Fills the entity maps from name to index and back by list position, then sets entityNum.
 */
package com.belnonex.labs.transe

internal fun TransE.prepareEntities(
  entities: List<String>
): Unit = entities.withIndex().forEach { (elem, ent) ->
  entity2id[ent] = elem
  id2entity[elem] = ent
}.also { entityNum = entities.size }
