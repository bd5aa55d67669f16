/*
 * Reads a CSV of head, relation, tail rows into Jena statements and into deduplicated entity,
 * relation and triple lists, all built once in init. The getters only return these finished lists
 * and the model. Raw names go into the lists, while the model gets names expanded into URIs.
 */
package com.belnonex.labs.transe

import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import java.io.BufferedReader
import java.io.FileReader
import mu.KotlinLogging
import org.apache.jena.rdf.model.Model
import org.apache.jena.rdf.model.ModelFactory

class LoadCSV(private val fileName: String, private val separator: Char = ',') :
        RDFModel {
    private val logger = KotlinLogging.logger {}

    private val entities: List<String>
    private val relations: List<String>
    private val triples: List<Triple<String, String, String>>
    private val model: Model = ModelFactory.createDefaultModel()

    override fun getEntities(): List<String> = entities
    override fun getRelations(): List<String> = relations

    override fun getTriples(): List<Triple<String, String, String>> = triples
    override fun getModel(): Model = model

    init {
        logger.info("--- Read line by line ---")
        val entityList = mutableListOf<String>()
        val relationList = mutableListOf<String>()
        val tripleList = mutableListOf<Triple<String, String, String>>()

        val fileReader = BufferedReader(FileReader(fileName))

        val parser = CSVParserBuilder()
                .withSeparator(separator)
                .withIgnoreQuotations(true)
                .build()
        val csvReader = CSVReaderBuilder(fileReader)
                .withCSVParser(parser)
                .build()
        csvReader.use {
            var record = csvReader.readNext()
            while (record != null) {
                // Each row must have at least three fields or indexing throws; any extra fields
                // are ignored.
                logger.debug("" + record[0] + " | " + record[1] + " | " + record[2])
                entityList.add(record[0])  // Head
                entityList.add(record[2])  // Tail
                relationList.add(record[1])
                // The triple keeps the relation last as (head, tail, relation), the same order
                // LoadRDF uses.
                tripleList.add(Triple(record[0], record[2], record[1]))
                // Names that are not URIs are placed in the ex: namespace
                var head=record[0]
                if(!head.startsWith("http"))
                    head="http://ex.com/"+head
                var rel=record[1]
                if(!rel.startsWith("http"))
                    rel="http://ex.com/"+rel
                var tail=record[2]
                if(!tail.startsWith("http"))
                    tail="http://ex.com/"+tail
                // A Jena model is a set of statements, so repeated rows collapse here without any
                // explicit dedup.
                model.createResource(head)
                    .addProperty(model.createProperty(rel), model.createResource(tail))
                record = csvReader.readNext()
            }
        }
        // distinct keeps the first occurrence of each value, so the lists stay in file order.
        entities=entityList.distinct()
        relations=relationList.distinct()
        triples=tripleList.distinct()
    }
}
