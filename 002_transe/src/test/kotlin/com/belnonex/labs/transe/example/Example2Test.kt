/*
 * Runs Example2Kt with vectors given either as CSV rows of a name and its coordinates or, through
 * -l, as a file saved by Example1Kt's -s, then checks the rows and score map printed for a query.
 */
package com.belnonex.labs.transe.example

import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class Example2Test {
    @Test
    fun queryUsesTheVectorsReadFromCsv(@TempDir dir: File) {
        // Built so that alice + livesIn is exactly osaka, a triple that the graph doesn't hold.
        val entities = File(dir, "entities.csv")
        // alice at (0, 0) plus livesIn (1, 0.5) lands on osaka at (1, 0.5), so osaka scores 0.0
        // and leads the map.
        entities.writeText("alice,0.0,0.0\nbob,3.0,3.0\ntokyo,-2.0,1.0\nosaka,1.0,0.5\n")
        val relations = File(dir, "relations.csv")
        relations.writeText("livesIn,1.0,0.5\nknows,3.0,3.0\n")
        val query = File(dir, "query.csv")
        query.writeText("alice,livesIn,??city(1.0)\n")
        val text = printed("Example2Kt", entities.path, relations.path, "data/graph.ttl", query.path)
        assertTrue(text.lines().any { it.startsWith("| ex:osaka") }, text)
        assertTrue(text.contains("Score of city = {osaka=0.0"), text)
    }

    @Test
    fun vectorsComeFromAFileSavedByExample1(@TempDir dir: File) {
        val saved = File(dir, "transe.bin").path
        // -s writes the trained vectors to saved, which the second program then loads through -l.
        printed("Example1Kt", "-r", "CSV", "-s", saved, "data/graph.csv")
        val query = File(dir, "query.csv")
        query.writeText("alice,livesIn,??city(100)\n")
        // The two vector files keep their places but are not read.
        val text = printed("Example2Kt", "-l", saved, "none.csv", "none.csv", "data/graph.ttl", query.path)
        assertTrue(text.lines().any { it.startsWith("| ex:tokyo") }, text)
        assertTrue(text.contains("Score of city = {"), text)
    }
}
