/*
 * Fills TransR's name-to-index and index-to-name dictionaries in two coroutines on the Default
 * dispatcher, using each list position as the id.
 */
package com.belnonex.labs.transe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.transRPrepare(transR: TransR, entities: List<String>, relations: List<String>): Job {
    this.launch(Dispatchers.Default) {
        // create entity dic
        for (idx in entities.indices) {
            transR.entity2id[entities[idx]] = idx
            transR.id2entity[idx] = entities[idx]
        }
    }

    // The returned Job covers only this relation loop; the entity loop above runs as a separate
    // job in the same scope.
    return this.launch(Dispatchers.Default) {
        // create relation dic
        for (idx in relations.indices) {
            transR.relation2id[relations[idx]] = idx
            transR.id2relation[idx] = relations[idx]
        }
    }
}
