/*
 * Fills the relation maps from name to index and back by list position, then sets relationNum.
 */
package com.belnonex.labs.transe

internal fun TransE.prepareRelations(
  relations: List<String>
): Unit = relations.withIndex().forEach { (elem, rel) ->
  relation2id[rel] = elem
  id2relation[elem] = rel
}.also { relationNum = relations.size }
