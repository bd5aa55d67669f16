/*
 * Command-line tool that loads a knowledge graph, gets vectors for a chosen embedding by training
 * it or reading them from a file, and then either saves them, scores the model on test triples, or
 * runs a SPARQL query. The graph comes from the first positional argument as RDF, CSV or TSV. The
 * Embedding is prepared with the graph's entities, relations and triples before run trains it. For
 * queries, ExtendedModel joins the embedding with the graph's Jena model, and the scores it
 * records for each query expression are printed after the result table.
 */
package com.belnonex.labs.transe.example

import com.belnonex.labs.transe.Embedding
import com.belnonex.labs.transe.Evaluater
import com.belnonex.labs.transe.Exp
import com.belnonex.labs.transe.ExtendedModel
import com.belnonex.labs.transe.LoadCSV
import com.belnonex.labs.transe.LoadQuery
import com.belnonex.labs.transe.LoadRDF
import com.belnonex.labs.transe.RDFModel
import com.belnonex.labs.transe.TransD
import com.belnonex.labs.transe.TransE
import com.belnonex.labs.transe.TransH
import com.belnonex.labs.transe.TransR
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
 * Entry Point for CLI of TransE
 */
fun main(args: Array<String>) {
  val options = Options()
  options.addOption("h", false, "display this help")
  options.addOption("t", false, "self test")
  options.addOption("u", true, "test")
  options.addOption("w", true, "candidates")
  options.addOption("s", true, "save vectors to file")
  options.addOption("l", true, "load vectors from file")
  options.addOption("e", true, "embedding algorithm (default:TransE) TransE, TransR, TransH, TransD, TransE2 or TransU")
  options.addOption("r", true, "format of RDF (default: TURTLE) TURTLE, N-TRIPLES, N3, RDF/XML, CSV or TSV")
  options.addOption("p", true, "property file")

  val parser = DefaultParser()
  // Commons CLI's parse throws ParseException on an unknown option or a missing option value, and
  // main does not catch it.
  val cmd = parser.parse(options, args)
  if (cmd.hasOption("h")) {
    val formatter = HelpFormatter()
    formatter.printHelp("TransE [OPTIONS] graph.ttl [query.csv]", options)
    exitProcess(0)
  }
  // cmds[0] is read on every path after help, and cmds[1] only in the query branch, so too few
  // positional arguments ends in an index error.
  val cmds = cmd.args
  /**
   * Load Graph data.
   */
  logger.info("Start RDF Graph Loading...")
  // Only the exact values CSV and TSV go to LoadCSV, TSV with a tab separator; any other -r value
  // is passed to LoadRDF as the format name, and without -r LoadRDF uses its own default.
  val graph: RDFModel = when {
    cmd.hasOption("r") -> {
      when (val lang = cmd.getOptionValue("r")) {
        "CSV" -> LoadCSV(cmds[0])
        "TSV" -> LoadCSV(cmds[0], '\t')
        else -> LoadRDF(cmds[0], lang)
      }
    }
    else -> LoadRDF(cmds[0])
  }
  logger.info("End RDF Graph Loading...")

  /**
   * Select embedding algorithm.
   */
  val transE: Embedding = when {
    cmd.hasOption("e") -> {
      when (cmd.getOptionValue("e")) {
        "TransD" -> when {
          cmd.hasOption("p") -> TransD(cmd.getOptionValue("p"))
          else -> TransD()
        }
        "TransH" -> when {
          cmd.hasOption("p") -> TransH(cmd.getOptionValue("p"))
          else -> TransH()
        }
        "TransR" -> when {
          cmd.hasOption("p") -> TransR(cmd.getOptionValue("p"))
          else -> TransR()
        }
        else -> when {
          cmd.hasOption("p") -> TransE(cmd.getOptionValue("p"))
          else -> TransE()
        }
      }
    }
    else -> when {
      cmd.hasOption("p") -> TransE(cmd.getOptionValue("p"))
      else -> TransE()
    }
  }

  when {
    // With -s the model is trained and saved, and main ends here, so -l, -t, -u and the query file
    // are not used.
    cmd.hasOption("s") -> {
      val entities = graph.getEntities()
      val relations = graph.getRelations()
      val triples = graph.getTriples()
      logger.info("Start Preparing")
      var start = System.currentTimeMillis()
      // prepare receives the graph data before run is called, so the timing log is split into
      // preparing and learning.
      transE.prepare(entities, relations, triples)
      var timeElapsed = System.currentTimeMillis() - start
      logger.info("End Preparing (${timeElapsed}ms)")

      start = System.currentTimeMillis()
      transE.run()
      timeElapsed = System.currentTimeMillis() - start
      logger.info("End Learning (${timeElapsed}ms)")

      val fileName = cmd.getOptionValue("s")
      transE.saveVectors(fileName)
    }
    else -> {
      when {
        // With -l the loaded vectors replace training, and prepare is not called on this path.
        cmd.hasOption("l") -> {
          logger.info("Vector Loading...")
          val fileName = cmd.getOptionValue("l")
          transE.loadVectors(fileName)
        }
        else -> {
          transE.prepare(graph.getEntities(), graph.getRelations(), graph.getTriples())
          logger.info("Start Learning")
          val start = System.currentTimeMillis()
          transE.run()
          val timeElapsed = System.currentTimeMillis() - start
          logger.info("End Learning (${timeElapsed}ms)")
        }
      }
      when {
        // Only the first matching branch runs, so -t wins over -u; -t scores the model on the same
        // triples it was trained on.
        cmd.hasOption("t") -> {
          val evaluater = Evaluater()
          println(evaluater.evalTail(graph.getTriples(), transE))
        }
        cmd.hasOption("u") -> {
          val evaluater = Evaluater()
          // The -u and -w files are always read with LoadRDF's default format, whatever -r says.
          val triples = LoadRDF(cmd.getOptionValue("u")).getTriples()
          when {
            cmd.hasOption("w") -> {
              val ctriples = LoadRDF(cmd.getOptionValue("w")).getTriples()
              val candidates = mutableSetOf<String>()
              // The candidate set holds each distinct second component of the -w triples, and
              // evalTail0 receives it together with the test triples.
              ctriples.forEach { candidates.add(it.second) }
              println(evaluater.evalTail0(triples, candidates, transE))
            }
            else -> println(evaluater.evalTail(triples, transE))
          }
        }
        else -> {
          logger.info("Query CSV Loading...")
          val loadQuery = LoadQuery(cmds[1])
          val exps = loadQuery.exps
          val extendedModel = ExtendedModel(transE, graph.getModel(), exps)
          val query: Query = QueryFactory.create(loadQuery.getQueryString())
          logger.info("Start Query Execution...")
          // The query runs against extendedModel.model rather than graph's own model.
          val qexec: QueryExecution = QueryExecutionFactory.create(query, extendedModel.model)
          val results: ResultSet = qexec.execSelect()
          logger.info("End Query Execution...")
          ResultSetFormatter.out(System.out, results, query)
          // Scores are looked up by each expression's valName after the result table has been
          // printed.
          exps.forEach { exp: Exp -> print("Score of ${exp.valName} = "); println(extendedModel.predictMap[exp.valName]) }
        }
      }
    }
  }
}
