/*
 * Turns head, relation, tail patterns into a SPARQL SELECT query and records an Exp for each
 * pattern that holds a "??" term. Both constructors feed every pattern through addTriple, which
 * appends one line to queryString. The finished lines are then wrapped with the ex: prefix and the
 * SELECT block. getQueryString and exps are meant to be read only after construction.
 */
package com.belnonex.labs.transe

import com.opencsv.CSVReader
import java.io.BufferedReader
import java.io.FileReader
import mu.KotlinLogging

// Builds a SPARQL query from triple patterns, given directly or read from a CSV file
class LoadQuery {
    private val logger = KotlinLogging.logger {}
    private var queryString = ""
    /**
     * Filled in input order, one entry per pattern with a "??" term; patterns without one add
     * nothing here.
     */
    val exps = mutableListOf<Exp>()

    /**
     * Each triple is read as (subject, predicate, object), not the (head, tail, relation) order
     * that LoadCSV and LoadRDF produce.
     */
    constructor(triples: List<Triple<String, String, String>>){
        for(r in triples) {
            logger.debug("" + r.first + " | " + r.second + " | " + r.third)
            addTriple(r.first, r.second, r.third)
            logger.debug(queryString)
        }
        // The wrapping must come after the loop, because until here queryString holds only the
        // pattern lines, each ending in " .\n".
        queryString="PREFIX ex: <http://ex.com/>\nSELECT * WHERE {\n $queryString}"
        logger.debug(queryString)

    }

    constructor(fileName: String) {
        logger.info("--- Read line by line ---")
        val fileReader = BufferedReader(FileReader(fileName))
        // This reader uses the library's default comma separator with normal quote handling,
        // unlike the configurable parser in LoadCSV.
        val csvReader = CSVReader(fileReader)
        csvReader.use {
            var record = csvReader.readNext()
            while (record != null) {
                logger.debug("" + record[0] + " | " + record[1] + " | " + record[2])
                addTriple(record[0], record[1], record[2])
                record = csvReader.readNext()
            }
        }
        queryString = "PREFIX ex: <http://ex.com/>\nSELECT * WHERE {\n $queryString}"
        logger.debug(queryString)
    }

    /**
     * Only one position becomes the "??" variable, checked in subject, predicate, object order,
     * and the other two go through fixURI.
     */
    private fun addTriple(first: String, second: String, third: String){
        var s: String? = null
        var p: String? = null
        var o: String? = null
        if (isVar(first)) {
            val (variable,threshold)=parseVar(first)
            s = variable
            p = fixURI(second)
            o = fixURI(third)
            // Exp gets the raw second and third strings, not their ex: or angle-bracket forms.
            exps.add(Exp(s,second,third,s,"head",threshold))
            queryString+="?$s $p $o .\n"
        } else if (isVar(second)) {
            val (variable,threshold)=parseVar(second)
            p = variable
            s = fixURI(first)
            o = fixURI(third)
            exps.add(Exp(first,p,third,p,"relation",threshold))
            queryString+="$s ?$p $o .\n"
        } else if (isVar(third)) {
            logger.debug("Third")
            val (variable,threshold)=parseVar(third)
            o = variable
            s = fixURI(first)
            p = fixURI(second)
            exps.add(Exp(first,second,o,o,"tail",threshold))
            queryString+="$s $p ?$o .\n"
        } else {
            // fixURI0 leaves single-"?" terms as plain SPARQL variables, so "?y" stays "?y" and no
            // Exp is added.
            s = fixURI0(first)
            p = fixURI0(second)
            o = fixURI0(third)
            queryString+="$s $p $o .\n"
        }
        logger.debug(queryString)
    }

    private fun isVar(str: String): Boolean = str.startsWith("??")
    private fun isVar0(str: String): Boolean = str.startsWith("?")
    // "??name(threshold)" or "??name"; a missing threshold becomes 0.0
    private fun parseVar(str: String): Pair<String,Double> {
        val rg= "\\s*\\?\\?(\\S*)\\s*\\(([0-9.-]+)\\)\\s*".toRegex()
        var match=rg.matchEntire(str)
        if(match!=null){
            return Pair(match.groupValues[1],match.groupValues[2].toDouble())
        }
        // Input that matched isVar always starts with this pattern, since \S* may be empty; "??"
        // alone gives an empty name, and text after the name is ignored.
        match="\\s*\\?\\?(\\S*)\\s*".toRegex().find(str)!!
        return Pair(match.groupValues[1],0.0)
    }
    fun getQueryString(): String {
        return queryString
    }

    private fun fixURI(str: String): String {
        return if (!str.startsWith("http"))
            "ex:$str"
        else
            "<$str>"
    }

    private fun fixURI0(str: String): String {
        if (isVar0(str)) {
            return str
        } else {
            return if (!str.startsWith("http"))
                "ex:$str"
            else
                "<$str>"
        }
    }
}
