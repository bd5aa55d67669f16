package com.belnonex.labs.transe

import org.apache.jena.rdf.model.Model

/**
 * Common view of a loaded graph: a Jena model plus entity, relation and triple lists.
 */
interface RDFModel{
    fun getModel(): Model
    fun getEntities(): List<String>
    fun getRelations(): List<String>
    fun getTriples(): List<Triple<String, String, String>>
}
