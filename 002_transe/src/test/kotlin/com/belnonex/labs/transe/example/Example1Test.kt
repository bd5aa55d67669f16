/*
 * Runs the example programs' main functions inside the test JVM by reflection, capturing standard
 * output, and checks Example1Kt's command line. The mean rank is read from the last printed line.
 * Tests pass every graph format through -r, pick a model and its settings with -e and -p, and rank
 * a test file with -u, optionally narrowed to candidates with -w. A query file of
 * ??name(threshold) slots must yield new triples and score maps, and help runs in a child JVM.
 */
package com.belnonex.labs.transe.example

import com.belnonex.labs.transe.LoadRDF
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.apache.jena.rdf.model.ModelFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import org.junit.jupiter.api.io.TempDir

/** Runs the main of a program (both are named main in this package) and returns what it printed. */
fun printed(program: String, vararg args: String): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    System.setOut(PrintStream(out, true))
    // Class.forName takes the file class name such as Example1Kt; invoke gets null as receiver for
    // the static main, and the array is passed without a spread so it becomes main's single
    // argument.
    try {
        Class.forName("com.belnonex.labs.transe.example.$program").getMethod("main", Array<String>::class.java)
            .invoke(null, arrayOf(*args))
    } finally {
        System.setOut(old)
    }
    return out.toString()
}

class Example1Test {
    /**
     * Any text other than a number on the last line fails here with NumberFormatException.
     */
    private fun meanRank(vararg args: String) = printed("Example1Kt", *args).trim().lines().last().toDouble()

    @Test
    fun helpIsPrinted() {
        // -h ends the JVM, so it runs in a process of its own.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.belnonex.labs.transe.example.Example1Kt", "-h"
        ).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        // An exit code of 0 shows that -h ends the program normally.
        assertEquals(0, process.waitFor())
        assertTrue(text.contains("usage: TransE [OPTIONS] graph.ttl [query.csv]"), text)
    }

    @Test
    fun selfTestReadsEveryGraphFormat(@TempDir dir: File) {
        // Jena re-serialises the Turtle graph into N-Triples, N3 and RDF/XML, and the CSV becomes
        // TSV by swapping commas for tabs, so every reader sees the same triples.
        val model = ModelFactory.createDefaultModel().read("data/graph.ttl", "TURTLE")
        val files = mutableMapOf("TURTLE" to "data/graph.ttl", "CSV" to "data/graph.csv")
        listOf("N-TRIPLES", "N3", "RDF/XML").forEach { lang ->
            val file = File(dir, lang.replace('/', '_'))
            file.outputStream().use { model.write(it, lang) }
            files[lang] = file.path
        }
        val tsv = File(dir, "graph.tsv")
        tsv.writeText(File("data/graph.csv").readText().replace(',', '\t'))
        files["TSV"] = tsv.path
        files.forEach { (lang, file) ->
            val rank = meanRank("-r", lang, "-t", file)
            assertTrue(rank >= 1.0 && rank <= 16.0, "$lang: $rank")
        }
        // No -r reads Turtle; -e and -p pick the model and its settings.
        val params = File(dir, "params.properties")
        params.writeText("rate=0.01\nmethod=0\nmargin=1.0\nn=10\nl1Flag=true\nnbatches=2\nnepoch=50\n")
        val rank = meanRank("-e", "TransH", "-p", params.path, "-t", "data/graph.ttl")
        assertTrue(rank >= 1.0 && rank <= 16.0, "$rank")
    }

    @Test
    fun testFileIsRankedAmongAllEntitiesOrAmongTheCandidates() {
        val all = meanRank("-u", "data/test.ttl", "data/graph.ttl")
        assertTrue(all >= 1.0 && all <= 16.0, "$all")
        // The tails of the candidate file are the pool, so its size bounds the restricted rank.
        val candidates = LoadRDF("data/candidates.ttl").getTriples().map { it.second }.toSet()
        val restricted = meanRank("-u", "data/test.ttl", "-w", "data/candidates.ttl", "data/graph.ttl")
        assertTrue(restricted >= 1.0 && restricted <= candidates.size, "$restricted")
    }

    @Test
    fun queryAddsPredictionsAndPrintsTheirScores(@TempDir dir: File) {
        val query = File(dir, "query.csv")
        query.writeText("alice,livesIn,??city(100)\n??who(100),livesIn,paris\ncarol,??rel(100),alice\n")
        // The preemptive timeout runs the program on another thread and aborts it after 60
        // seconds.
        val text: String = assertTimeoutPreemptively(Duration.ofSeconds(60), ThrowingSupplier {
            printed("Example1Kt", "-r", "CSV", "data/graph.csv", query.path)
        })
        val graph = File("data/graph.csv").readLines().map { it.split(',') }
        // Rows whose first column starts with ex: are the predicted cities, and at least one must
        // be a triple absent from the CSV graph.
        val cities = text.lines().filter { it.startsWith("| ex:") }.map { it.split('|')[1].trim().removePrefix("ex:") }
        assertTrue(cities.any { listOf("alice", "livesIn", it) !in graph }, text)
        listOf("city", "who", "rel").forEach { assertTrue(text.contains("Score of $it = {"), text) }
    }
}
