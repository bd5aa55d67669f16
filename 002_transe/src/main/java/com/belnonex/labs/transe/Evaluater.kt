/*
 * Scores an Embedding on test triples read as (head, tail, relation). For each triple whose three
 * names are all known, a predict call returns a map for the missing part, and the 1-based position
 * of the true answer in that map's iteration order is added to a running sum. Triples with an
 * unknown name are counted as skipped, and triples whose answer is absent from the map are counted
 * as "Self"; both are left out of the mean rank that each method returns. The four methods differ
 * only in which part they predict and which predict call they use, and none keeps state between
 * calls.
 */
package com.belnonex.labs.transe

import mu.KotlinLogging

class Evaluater {
    private val logger = KotlinLogging.logger {}

    fun evalTail0(triples: List<Triple<String, String, String>>, candidates: Set<String>, transE: Embedding): Double {
        var ret = 0.0
        var zero = 0
        var skip = 0
        val entities = transE.entity2id.keys
        logger.debug("getEntities")
        val relations = transE.relation2id.keys
        logger.debug("getRelations")
        triples.forEach {
            // Names are checked against the key sets of entity2id and relation2id, so a triple is
            // ranked only when all three names have ids.
            if (entities.contains(it.first) && entities.contains(it.second) && relations.contains(it.third)) {
                // Unlike evalTail, the candidate set is passed on to predictTail00.
                val predict0 = transE.predictTail00(it.first, it.third, candidates)
                // Looking up the true tail's own score rebuilds its map entry as a Pair, so
                // indexOf finds its position; a tail missing from the map gets a null score and
                // matches no entry, so rank is -1.
                val rank = predict0.toList().indexOf(Pair(it.second, predict0[it.second]))
                logger.debug("Rank = $rank")
                if (rank == -1) {
                    zero++
                } else {
                    ret += (rank + 1)
                }
            } else {
                skip++
            }
        }
        logger.info("Self = $zero")
        logger.info("Skip = $skip")
        // Example: four triples, with one skipped, one absent and hits at indexes 0 and 2, give (1
        // + 3) / (4 - 1 - 1) = 2.0; if no triple is ranked, 0.0 / 0 yields NaN.
        return ret / (triples.size - zero - skip)
    }

    fun evalTail(triples: List<Triple<String, String, String>>, transE: Embedding): Double {
        var ret = 0.0
        var zero = 0
        var skip = 0
        val entities = transE.entity2id.keys
        logger.debug("getEntities")
        val relations = transE.relation2id.keys
        logger.debug("getRelations")
        triples.forEach {
            if (entities.contains(it.first) && entities.contains(it.second) && relations.contains(it.third)) {
                val predict0 = transE.predictTail0(it.first, it.third)
                val rank = predict0.toList().indexOf(Pair(it.second, predict0[it.second]))
                logger.debug("Rank = $rank")
                if (rank == -1) {
                    zero++
                } else {
                    ret += (rank + 1)
                }
            } else {
                skip++
            }
        }
        logger.info("Self = $zero")
        logger.info("Skip = $skip")
        return ret / (triples.size - zero - skip)
    }

    fun evalHead(triples: List<Triple<String, String, String>>, transE: Embedding): Double {
        var ret = 0.0
        var zero = 0
        var skip = 0
        val entities = transE.entity2id.keys
        logger.debug("getEntities")
        val relations = transE.relation2id.keys
        logger.debug("getRelations")
        triples.forEach {
            if (entities.contains(it.first) && entities.contains(it.second) && relations.contains(it.third)) {
                val predict0 = transE.predictHead0(it.third, it.second)
                // Head prediction takes the relation and then the tail, and the true head is
                // looked up in the map it returns.
                val rank = predict0.toList().indexOf(Pair(it.first, predict0[it.first]))
                logger.debug("Rank = $rank")
                logger.debug("${predict0.size} : ${predict0.toList()[0]}")
                logger.debug("${predict0.size} : ${predict0.toList()[1]}")
                if (rank == -1) {
                    zero++
                } else {
                    ret += (rank + 1)
                }
            } else {
                skip++
            }
        }
        logger.info("Self = $zero")
        logger.info("Skip = $skip")
        return ret / (triples.size - zero - skip)
    }

    fun evalRelation(triples: List<Triple<String, String, String>>, transE: Embedding): Double {
        var ret = 0.0
        var zero = 0
        var skip = 0
        triples.forEach {
            // Known names here come from the Embedding's entities and relations collections, not
            // from the id maps.
            if (transE.entities!!.contains(it.first) && transE.entities!!.contains(it.second) && transE.relations!!.contains(it.third)) {
                val predict0 = transE.predictRelation0(it.first, it.second)
                val rank = predict0.toList().indexOf(Pair(it.third, predict0[it.third]))
                if (rank == -1) {
                    zero++
                } else {
                    ret += (rank + 1)
                }
            } else {
                skip++
            }
        }
        logger.info("Self = $zero")
        logger.info("Skip = $skip")
        return ret / (triples.size - zero - skip)
    }

}
