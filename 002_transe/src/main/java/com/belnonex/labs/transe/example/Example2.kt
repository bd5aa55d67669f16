/*
 * Command-line tool that runs a SPARQL query over an RDF graph scored by a TransE embedding that
 * already has vectors. Positional arguments are the entity map, relation map, graph file and query
 * CSV, in that order. The vectors come from a vector file given with -l, or else from the two map
 * files through ReadVector. ExtendedModel then joins the embedding, the graph's Jena model and the
 * query expressions, the query is run against it, and each expression's score is printed after the
 * result table.
 */
package com.belnonex.labs.transe.example

import com.belnonex.labs.transe.Exp
import com.belnonex.labs.transe.ExtendedModel
import com.belnonex.labs.transe.LoadQuery
import com.belnonex.labs.transe.LoadRDF
import com.belnonex.labs.transe.ReadVector
import com.belnonex.labs.transe.TransE
import com.belnonex.labs.transe.prepareEntities
import com.belnonex.labs.transe.prepareRelations
import mu.KLogger
import mu.KotlinLogging
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.jena.query.Query
import org.apache.jena.query.QueryExecution
import org.apache.jena.query.QueryExecutionFactory
import org.apache.jena.query.QueryFactory
import org.apache.jena.query.ResultSet
import org.apache.jena.query.ResultSetFormatter
import kotlin.system.exitProcess

private val logger: KLogger = KotlinLogging.logger {}

/**
 * Entry Point for CLI of TransE-Query
 */
fun main(args: Array<String>) {
  val options = Options()
  options.addOption("h", false, "display this help")
  options.addOption("l", true, "load vectors from file")
  options.addOption("r", true, "format of RDF (default: TURTLE) TURTLE, N-TRIPLES, N3, RDF/XML, CSV or TSV")

  val parser = DefaultParser()
  val cmd = parser.parse(options, args)
  if (cmd.hasOption("h")) {
    val formatter = HelpFormatter()
    formatter.printHelp("TransE [OPTIONS] entityMap.csv relationMap.csv rdf.ttl query.csv", options)
    exitProcess(0)
  }
  // cmds[2] and cmds[3] are always read, while cmds[0] and cmds[1] are used only without -l, but
  // they still have to be present so that the later indices line up.
  val cmds = cmd.args

  /**
   * Load Graph data.
   */
  logger.info("Start RDF Graph Loading... ${cmds[2]}")
  // Unlike Example1, there is no CSV branch here: any -r value goes straight to LoadRDF as the
  // format name.
  val graph: LoadRDF = when {
    cmd.hasOption("r") -> LoadRDF(cmds[2], cmd.getOptionValue("r"))
    else -> LoadRDF(cmds[2])
  }
  logger.info("End RDF Graph Loading...")

  // The TransE instance is created with default settings and is never prepared or trained in this
  // file: its vectors come from -l, or else from the entity map and relation map files, row i
  // getting id i.
  val transE = TransE()
  when {
    cmd.hasOption("l") -> transE.loadVectors(cmd.getOptionValue("l"))
    else -> {
      val vectors = ReadVector(cmds[0], cmds[1])
      transE.entities = vectors.entities
      transE.relations = vectors.relations
      transE.entityVec = vectors.entityVectors.toTypedArray()
      transE.relationVec = vectors.relationVectors.toTypedArray()
      // prepareEntities and prepareRelations run only after the vector arrays are assigned.
      transE.prepareEntities(vectors.entities)
      transE.prepareRelations(vectors.relations)
    }
  }

  logger.info("Query CSV Loading...")
  val loadQuery = LoadQuery(cmds[3])
  val exps = loadQuery.exps
  val extendedModel = ExtendedModel(transE, graph.getModel(), exps)
  val query: Query = QueryFactory.create(loadQuery.getQueryString())
  logger.info("Start Query Execution...")
  // The query runs against extendedModel.model, so it sees ExtendedModel's view of the graph
  // rather than graph's own model.
  val qexec: QueryExecution = QueryExecutionFactory.create(query, extendedModel.model)
  val results: ResultSet = qexec.execSelect()
  logger.info("End Query Execution...")
  ResultSetFormatter.out(System.out, results, query)
  // Each score is read from predictMap by the expression's valName once the query results have
  // been printed.
  exps.forEach { exp: Exp -> print("Score of ${exp.valName} = "); println(extendedModel.predictMap[exp.valName]) }
}
