/*
 * Loads embedding vectors from two CSV files, reading the entity file first and then the relation
 * file. Each row is a name followed by numeric components. Names and vectors go into parallel
 * lists that share an index. One quote-ignoring parser with the given separator serves both files,
 * and each reader is closed by use before the next file is opened.
 */
package com.belnonex.labs.transe

import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import java.io.BufferedReader
import java.io.FileReader
import mu.KotlinLogging

class ReadVector(private val entityVector: String, private val relationVector: String, private val separator: Char = ',') {
    private val logger = KotlinLogging.logger {}

    /** Entity names in file order; row i's vector is entityVectors[i]. */
    val entities = mutableListOf<String>()
    /**
     * Vector lengths are not checked, so each row's length is simply its field count minus one.
     */
    val entityVectors = mutableListOf<DoubleArray>()

    /** Relation names in file order; row i's vector is relationVectors[i]. */
    val relations = mutableListOf<String>()
    val relationVectors = mutableListOf<DoubleArray>()

    init {
        logger.info("--- Read line by line ---")

        val parser = CSVParserBuilder()
            .withSeparator(separator)
            .withIgnoreQuotations(true)
            .build()
        // The reader variables are reassigned for the relation file below.
        var fileReader = BufferedReader(FileReader(entityVector))
        var csvReader = CSVReaderBuilder(fileReader)
            .withCSVParser(parser)
            .build()
        csvReader.use {
            var record = csvReader.readNext()
            while (record != null) {
                logger.debug(record.joinToString(" | "))
                // For example, "alice,0.1,0.2" gives the name "alice" and [0.1, 0.2]. A name with
                // no values gives an empty array, and a non-numeric field throws
                // NumberFormatException.
                val vec=DoubleArray(record.size-1)     //first element is entity name
                for(i in 1 until record.size)
                    vec[i-1]=record[i].toDouble()
                entities.add(record[0])
                entityVectors.add(vec)
                record = csvReader.readNext()
            }
        }
        // The relation file is opened only after the entity reader is closed, so a failure while
        // reading entities leaves the relation lists empty.
        fileReader = BufferedReader(FileReader(relationVector))
        csvReader = CSVReaderBuilder(fileReader)
            .withCSVParser(parser)
            .build()
        csvReader.use {
            var record = csvReader.readNext()
            while (record != null) {
                logger.debug(record.joinToString(" | "))
                val vec=DoubleArray(record.size-1)     //first element is relation name
                for(i in 1 until record.size)
                    vec[i-1]=record[i].toDouble()
                relations.add(record[0])
                relationVectors.add(vec)
                record = csvReader.readNext()
            }
        }

    }
}
