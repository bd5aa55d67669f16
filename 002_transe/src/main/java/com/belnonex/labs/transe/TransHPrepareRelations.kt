/*
 * Maps each relation to its list index both ways; duplicates keep the last.
 */
package com.belnonex.labs.transe

internal suspend fun TransH.prepareRelations(relations: List<String>) {
    for (i in relations.indices) {
        this.relation2id[relations[i]] = i
        this.id2relation[i] = relations[i]
    }
}
