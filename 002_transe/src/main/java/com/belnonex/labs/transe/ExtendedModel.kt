package com.belnonex.labs.transe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import mu.KotlinLogging

import org.apache.jena.rdf.model.Model
import org.apache.jena.rdf.model.ModelFactory

/**
 * Copies model0 and adds a triple for every predicted value of each Exp.
 */
class ExtendedModel(val transE: Embedding, private val model0: Model, private val expList: List<Exp>) {
    internal val logger = KotlinLogging.logger {}

    val model: Model
    val predictMap: MutableMap<String, Map<String, Double>>

    init {
        logger.debug("Start Predictions...")
        model = ModelFactory.createDefaultModel().add(model0)
        predictMap = mutableMapOf()
        // Predictions run in parallel; runBlocking waits for all of them before the model is
        // filled. Each predict blocks while its own work runs on Dispatchers.Default, so these
        // outer jobs wait on Dispatchers.IO and leave Default's threads free.
        runBlocking {
            expList.forEach {
                launch(Dispatchers.IO) {
                    logger.warn("Start(${it.valName})")
                    val predict = transE.predict(it.head, it.relation, it.tail, it.varLocation, it.score)
                    // Each coroutine writes the shared map, so writes are serialized on it. A
                    // repeated valName keeps whichever finishes last.
                    synchronized(predictMap) {
                        predictMap[it.valName] = predict
                    }
                    logger.warn("End(${it.valName})")
                }
            }
        }
        logger.debug("End Predictions...")
        expList.forEach {
            if (it.varLocation == "tail") {
                val head = fixURI(it.head)
                val relation = fixURI(it.relation)
                // Every Exp has an entry once runBlocking returns, unless predict threw.
                val map = predictMap[it.valName]!!
                map.forEach {
                    val tail = fixURI(it.key)
                    model.createResource(head).addProperty(model.createProperty(relation), model.createResource(tail))
                }
            } else if (it.varLocation == "head") {
                val tail = fixURI(it.tail)
                val relation = fixURI(it.relation)
                val map = predictMap[it.valName]!!
                map.forEach {
                    val head = fixURI(it.key)
                    model.createResource(head).addProperty(model.createProperty(relation), model.createResource(tail))
                }
            } else if (it.varLocation == "relation") {
                val head = fixURI(it.head)
                val tail = fixURI(it.tail)
                val map = predictMap[it.valName]!!
                map.forEach {
                    val relation = fixURI(it.key)
                    model.createResource(head).addProperty(model.createProperty(relation), model.createResource(tail))
                }
            }
        }
    }

    /**
     * Puts a name that is not a URI in the ex: namespace, where LoadCSV puts it.
     */
    private fun fixURI(str: String): String {
        return if (!str.startsWith("http")) "http://ex.com/$str" else str
    }
}
