/*
 * Trains TransE, TransH, TransR and TransD once on data/graph.csv, shared by all tests through the
 * per-class lifecycle, then checks their query methods against each other. Each thresholded
 * prediction must equal the full score map filtered strictly below the threshold, in the same
 * ascending order, and classify must agree with membership in it. Neighbour search is compared
 * with a brute-force sort by Euclidean distance, and each mean rank from the evaluator must lie
 * between 1 and the number of candidates.
 */
package com.belnonex.labs.transe

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * One instance serves every test, so the field initialisers train the four models only once.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LibraryTest {
    private val graph = LoadCSV("data/graph.csv")
    /**
     * onEach trains each model in place and still yields the list, so the tests read already
     * trained models.
     */
    private val models = listOf(TransE(), TransH(), TransR(), TransD()).onEach {
        it.prepare(graph.getEntities(), graph.getRelations(), graph.getTriples()).run()
    }
    private val entities = graph.getEntities()

    /**
     * sorted() builds a sorted copy while toList() keeps the iteration order, so the two are equal
     * only if the values already ascend.
     */
    private fun assertAscending(values: Collection<Double>, name: String) =
        assertEquals(values.sorted(), values.toList(), name)

    /** A threshold that keeps about half of the entries. */
    private fun median(map: Map<String, Double>) = map.values.sorted()[map.size / 2]

    @Test
    fun predictThresholdsEachLocationAndClassifyAgrees() {
        models.forEach { m ->
            val name = m.javaClass.simpleName
            val tail0 = m.predictTail0("alice", "livesIn")
            // With the median as threshold, distinct scores leave the strict filter below
            // selecting neither none nor all entries, so the comparison cannot pass trivially.
            val s = median(tail0)
            val tail = m.predict("alice", "livesIn", "", "tail", s)
            // Comparing lists rather than maps also requires predict to keep the order of the
            // unthresholded map.
            assertEquals(tail0.filter { it.value < s }.toList(), tail.toList(), name)
            assertEquals(m.predictTail("alice", "livesIn", s), tail, name)
            assertAscending(tail.values, name)
            (entities - "alice").forEach { t -> assertEquals(t in tail, m.classify("alice", "livesIn", t, s), "$name $t") }

            val head0 = m.predictHead0("livesIn", "paris")
            val head = m.predict("", "livesIn", "paris", "head", median(head0))
            assertEquals(head0.filter { it.value < median(head0) }.toList(), head.toList(), name)
            assertEquals(m.predictHead("livesIn", "paris", median(head0)), head, name)

            val relation0 = m.predictRelation0("carol", "alice")
            val relation = m.predict("carol", "", "alice", "relation", median(relation0))
            assertEquals(relation0.filter { it.value < median(relation0) }.toList(), relation.toList(), name)
            assertEquals(m.predictRelation("carol", "alice", median(relation0)), relation, name)
            assertAscending(relation0.values, name)

            // An unknown location string gives an empty map, even with a threshold large enough to
            // admit everything.
            assertEquals(emptyMap<String, Double>(), m.predict("alice", "livesIn", "tokyo", "other", 100.0), name)
        }
    }

    @Test
    fun constructKGGrowsWithTheScore() {
        val m = models[0] as TransE
        val small = m.constructKG(0.5)
        val large = m.constructKG(1.0)
        // Raising the threshold from 0.5 to 1.0 may only add triples, and each kept triple must
        // also pass classify at 1.0.
        assertTrue(large.containsAll(small))
        large.forEach { (h, r, t) -> assertTrue(m.classify(h, r, t, 1.0), "$h $r $t") }
        // At 100.0 every combination is kept, self-pairs included: 4 entities and 2 relations
        // would give 4 × 2 × 4 = 32 triples.
        assertTrue(m.constructKG(100.0).size == entities.size * graph.getRelations().size * entities.size)
    }

    @Test
    fun neighboursComeNearestFirst() {
        models.forEach { m ->
            val name = m.javaClass.simpleName
            // Copies, since the trees leave out a key that is the query array itself.
            val vec = m.entityVec[m.entity2id["alice"]!!].copyOf()
            val nearest = m.getNearestNeighbour(vec, 5)
            // Alice's own vector is at distance 0, so she must come first.
            assertEquals("alice", nearest[0].value, name)
            assertAscending(nearest.map { it.distance }, name)
            // A full sort of all entities gives the five closest, which must match the tree's
            // answer in order.
            val brute = entities.sortedBy { m.euc.d(vec, m.entityVec[m.entity2id[it]!!]) }.take(5)
            assertEquals(brute, nearest.map { it.value }, name)
            graph.getRelations().forEach { r ->
                assertEquals(r, m.relationTree.nearest(m.relationVec[m.relation2id[r]!!].copyOf()).value, name)
            }
            assertEquals("tokyo", m.entityTree.nearest(m.entityVec[m.entity2id["tokyo"]!!].copyOf()).value, name)

            // A median of tail scores is reused here as a distance cut for getNeighbours.
            val s = median(m.predictTail0("alice", "knows"))
            val far = m.getNeighbours("alice", s)
            assertAscending(far.values, name)
            // getNeighbours returns the entities farther than s, so alice, at distance 0, is never
            // among them for s ≥ 0.
            assertEquals(entities.count { m.euc.d(vec, m.entityVec[m.entity2id[it]!!]) > s }, far.size, name)
            assertTrue(far.values.all { it > s }, name)

            val clusters = m.getCluster(3)
            assertEquals(3, clusters.k, name)
            // y holds one entry per entity, whatever the cluster count.
            assertEquals(entities.size, clusters.y.size, name)
        }
    }

    @Test
    fun predictTail00RanksOnlyTheCandidates() {
        models.forEach { m ->
            val candidates = setOf("tokyo", "osaka", "paris")
            val ranked = m.predictTail00("alice", "livesIn", candidates)
            // Only the given candidates are scored, each exactly once.
            assertEquals(candidates, ranked.keys)
            assertAscending(ranked.values, m.javaClass.simpleName)
        }
    }

    @Test
    fun evaluaterRanksHeadsAndRelations() {
        models.forEach { m ->
            val name = m.javaClass.simpleName
            val head = Evaluater().evalHead(graph.getTriples(), m)
            // A rank of 1 means the true head came first; the entity count bounds it from above.
            assertTrue(head >= 1.0 && head <= entities.size, "$name $head")
            val relation = Evaluater().evalRelation(graph.getTriples(), m)
            assertTrue(relation >= 1.0 && relation <= graph.getRelations().size, "$name $relation")
        }
    }
}
