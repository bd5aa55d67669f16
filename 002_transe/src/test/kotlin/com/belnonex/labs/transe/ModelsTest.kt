/*
 * Trains each of the four models on data/graph.csv and checks that vectors saved to a temporary
 * file and loaded into a fresh instance give identical score maps. Other tests write
 * params.properties to pin settings: TransD's transfer vectors must be non-zero and differ from
 * its entity vectors, and one TransE batch, run by reflection on the private bfgs method, must
 * leave the arrays it started from untouched. A last test repeats predictions on a 201-entity
 * chain to catch lost entries.
 */
package com.belnonex.labs.transe

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelsTest {
    private val graph = LoadCSV("data/graph.csv")

    @Test
    fun eachModelTrainsSavesAndLoadsTheSamePredictions(@TempDir dir: File) {
        listOf(TransE(), TransH(), TransR(), TransD()).forEach { model ->
            model.prepare(graph.getEntities(), graph.getRelations(), graph.getTriples()).run()
            val file = File(dir, model.javaClass.simpleName).path
            model.saveVectors(file)
            // The no-argument constructor of the model's own class makes the fresh instance, so
            // each type is checked against its own loader.
            val loaded = model.javaClass.getConstructor().newInstance()
            loaded.loadVectors(file)
            val name = model.javaClass.simpleName
            assertEquals(model.predictTail0("alice", "livesIn"), loaded.predictTail0("alice", "livesIn"), name)
            assertEquals(model.predictHead0("livesIn", "paris"), loaded.predictHead0("livesIn", "paris"), name)
            assertEquals(model.predictRelation0("carol", "alice"), loaded.predictRelation0("carol", "alice"), name)
        }
    }

    @Test
    fun transDStartsWithItsOwnEntityTransferVectors(@TempDir dir: File) {
        val params = File(dir, "params.properties")
        params.writeText("rate=0.01\nmethod=1\nmargin=1.0\nn=8\nl1Flag=true\nnbatches=1\nnepoch=0\n")
        val model = TransD(params.path)
        model.prepare(graph.getEntities(), graph.getRelations(), graph.getTriples()).run()
        model.entityTransVec.forEachIndexed { i, v ->
            assertTrue(v.any { it != 0.0 }, "entityTransVec[$i] is all zeros")
            assertFalse(v.contentEquals(model.entityVec[i]))
        }
    }

    @Test
    fun transEBatchReadsTheWeightsAsTheyStoodAtItsStart(@TempDir dir: File) {
        // A margin this large makes every sample a violation, so every sample writes its update.
        val params = File(dir, "params.properties")
        params.writeText("rate=0.01\nmethod=1\nmargin=100.0\nn=8\nl1Flag=true\nnbatches=1\nnepoch=1\n")
        val model = TransE(params.path).prepare(graph.getEntities(), graph.getRelations(), graph.getTriples())
        model.run()
        // start holds the arrays as they were before the batch; they must stay unchanged while
        // model.entityVec, read again afterwards, must differ, so the batch puts new arrays in
        // place rather than writing into the old ones.
        val start = model.entityVec
        val snapshot = start.map { it.clone() }
        TransE::class.java.getDeclaredMethod("bfgs").apply { isAccessible = true }.invoke(model)
        start.forEachIndexed { i, v -> assertTrue(v.contentEquals(snapshot[i]), "entityVec[$i] changed mid-batch") }
        assertTrue(model.entityVec.indices.any { !model.entityVec[it].contentEquals(snapshot[it]) })
    }

    @Test
    fun concurrentPredictionsKeepEveryEntry() {
        // A chain of 200 entities and 200 relations, so many workers write each map at once.
        val entities = (0..200).map { "e$it" }
        val relations = (0 until 200).map { "r$it" }
        val triples = (0 until 200).map { Triple("e$it", "e${it + 1}", "r$it") }
        val model = TransE().prepare(entities, relations, triples)
        model.run()
        // Repeated 500 times because entries lost by workers writing at once show up only on some
        // runs.
        repeat(500) {
            assertEquals(entities.size, model.predictHead0("r5", "e6").size)
            assertEquals(relations.size, model.predictRelation0("e5", "e6").size)
        }
    }
}
