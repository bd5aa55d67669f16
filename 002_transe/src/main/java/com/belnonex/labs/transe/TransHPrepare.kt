/*
 * Starts entity and relation indexing as two concurrent coroutines on Dispatchers.Default in the
 * receiver scope.
 */
package com.belnonex.labs.transe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.prepare(
    transH: TransH,
    entities: List<String>,
    relations: List<String>
): Job {
    launch(Dispatchers.Default) {
        transH.prepareEntities(entities)
    }
    // Only this relation job is returned.
    return launch(Dispatchers.Default) {
        transH.prepareRelations(relations)
    }
}
