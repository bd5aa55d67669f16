/*
 * Parses an RDF file into a Jena model, then walks every statement to build entity, relation and
 * triple lists. Triples are stored as (subject, object, predicate). Literal objects and blank
 * nodes enter the entity list through their toString form.
 */
package com.belnonex.labs.transe

import mu.KotlinLogging
import org.apache.jena.rdf.model.Model
import org.apache.jena.rdf.model.ModelFactory

class LoadRDF(private val fileName: String, private val lang: String = "TURTLE") : RDFModel {
    private val logger = KotlinLogging.logger {}

    /**
     * Not deduplicated, since the model already holds each statement only once.
     */
    private val triples=mutableListOf<Triple<String, String, String>>()
    private val model: Model = ModelFactory.createDefaultModel()
    private val relations: List<String>
    private val entities: List<String>

    override fun getRelations(): List<String> = relations
    override fun getEntities(): List<String> = entities
    override fun getTriples(): List<Triple<String, String, String>> = triples
    override fun getModel(): Model = model

    init{
        val localRelations=mutableListOf<String>()
        val localEntities=mutableListOf<String>()
        // lang must be a syntax name Jena accepts, such as the default "TURTLE".
        model.read(fileName,lang)
        model.listStatements().forEach{
            localEntities.add(it.subject.toString())
            localRelations.add(it.predicate.toString())
            localEntities.add(it.`object`.toString())
            triples.add(Triple(it.subject.toString(),it.`object`.toString(),it.predicate.toString()))
        }
        this.relations=localRelations.distinct()
        this.entities=localEntities.distinct()
    }

}
