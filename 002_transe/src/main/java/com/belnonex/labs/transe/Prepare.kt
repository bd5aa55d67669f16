/*
 * Builds the entity and relation indexes in two concurrent coroutines on the default dispatcher.
 */
package com.belnonex.labs.transe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun TransE.prepare(
  scope: CoroutineScope,
  entities: List<String>,
  relations: List<String>
): Job {
  scope.launch(Dispatchers.Default) { this@prepare.prepareEntities(entities) }
  // The returned Job tracks only relation indexing, while entity indexing runs as a separate child
  // of scope.
  return scope.launch(Dispatchers.Default) {
    this@prepare.prepareRelations(relations)
  }
}
