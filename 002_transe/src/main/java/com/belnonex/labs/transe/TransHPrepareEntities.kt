/*
 * Maps each entity to its list index both ways; duplicates keep the last.
 */
package com.belnonex.labs.transe

internal suspend fun TransH.prepareEntities(entities: List<String>) {
        for (i in entities.indices) {
            this.entity2id[entities[i]] = i
            this.id2entity[i] = entities[i]
        }
}
