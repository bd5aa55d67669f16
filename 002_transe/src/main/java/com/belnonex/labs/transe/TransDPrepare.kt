/*
 * Builds the name-to-id and id-to-name maps for entities and relations, with one coroutine for
 * each kind.
 */
package com.belnonex.labs.transe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Fills the entity and relation id maps in parallel.
 */
internal class TransDPrepare(transD: TransD, entities: List<String>, relations: List<String>) : () -> Unit by ({

    /**
     * runBlocking returns only after both launched jobs finish, so the maps are complete when
     * invoke returns.
     */
    runBlocking {
        launch(Dispatchers.Default) {
            var i = 0
            val p = entities.size
            while (i < p) {
                // Ids are list positions. A repeated name keeps its last index in entity2id, while
                // id2entity holds every index.
                transD.entity2id[entities[i]] = i
                transD.id2entity[i] = entities[i]
                ++i
            }
        }

        // This job writes only the relation maps, so the two jobs never touch the same map.
        launch(Dispatchers.Default) {
            var i = 0
            val p = relations.size
            while (i < p) {
                transD.relation2id[relations[i]] = i
                transD.id2relation[i] = relations[i]
                ++i
            }
        }
    }

})
