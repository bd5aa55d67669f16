/*
 * Captures what main prints by swapping System.out for an in-memory stream, then expects exactly
 * three rows starting with "| <", among them a bob–carol row and a name row holding "Alice".
 */
package com.belnonex.labs.jenaexample

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExampleTest {
    @Test
    fun printsEveryTripleOfEx1() {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf())
        } finally {
            // Restoring in finally keeps later tests printing to the console even when main
            // throws.
            System.setOut(old)
        }
        val rows = out.toString().lines().filter { it.startsWith("| <") }
        assertTrue(rows.size == 3, out.toString())
        assertTrue(rows.any { it.contains("<http://example.org/bob>") && it.contains("<http://example.org/carol>") })
        assertTrue(rows.any { it.contains("<http://example.org/name>") && it.contains("\"Alice\"") })
    }
}
