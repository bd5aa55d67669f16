/*
 * Loads a Turtle file into an in-memory Jena model, runs a SPARQL query returning every triple,
 * and prints the result table to standard output.
 */
package com.belnonex.labs.jenaexample

import org.apache.jena.query.QueryExecutionFactory
import org.apache.jena.query.QueryFactory
import org.apache.jena.query.ResultSetFormatter
import org.apache.jena.rdf.model.ModelFactory

fun main(args: Array<String>){
    var model = ModelFactory.createDefaultModel()
    model.read("file:./data/ex1.ttl","TURTLE")
    var queryString = "select * { ?a ?b ?c }"
    var query = QueryFactory.create(queryString)
    var qexec = QueryExecutionFactory.create(query,model)
    // Results must be printed before the execution is closed, as they read from it.
    ResultSetFormatter.out(qexec.execSelect())
    qexec.close()
}
