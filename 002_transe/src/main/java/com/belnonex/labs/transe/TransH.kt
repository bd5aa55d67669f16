/*
 * Trains and queries a knowledge-graph embedding in which each relation has a vector in
 * relationVec and a row in a. Every entity vector v is first projected to v - (a·v)a before
 * comparison. prepare turns string triples into ids, per-relation head and tail lists and counts.
 * run then fills the arrays with random values and calls bfgs, which samples triples, corrupts the
 * head or the tail, and applies margin-based sign-gradient steps to working copies that are
 * published after each batch. The predict and classify methods read the vectors, a and the id
 * maps, which come from run or loadVectors; saveVectors and loadVectors share one fixed
 * seven-object order.
 */
package com.belnonex.labs.transe

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging

/**
 * Keeps training state in mutable fields shared by coroutines started in prepare, run and the
 * predict methods; predict and classify need prepare and run first, or a prior loadVectors.
 */
class TransH : Embedding {
    private val logger = KotlinLogging.logger {}

    constructor(fileName: String) : super(fileName)

    constructor() : super()

    /**
     * For each relation id, maps a head id to the tail ids seen with it in prepare's triples; a
     * repeated triple appends its tail again.
     */
    internal val leftEntity: MutableMap<Int, MutableMap<Int, MutableList<Int>>> = mutableMapOf()
    /**
     * Mirror of leftEntity: for each relation id, maps a tail id to the head ids seen with it.
     */
    internal val rightEntity: MutableMap<Int, MutableMap<Int, MutableList<Int>>> = mutableMapOf()
    /**
     * Working copies that gradientOne writes to; bfgs copies them back into the live arrays after
     * each batch.
     */
    private var relationTmp = arrayOf<DoubleArray>()
    private var entityTmp = arrayOf<DoubleArray>()

    /**
     * Keyed by relation id; bfgs reads leftMean and rightMean with !!, so every relation sampled
     * in training needs an entry in both.
     */
    internal var leftMean: MutableMap<Int, Double> = mutableMapOf()
    internal var rightMean: MutableMap<Int, Double> = mutableMapOf()
    internal var leftVar: MutableMap<Int, Double> = mutableMapOf()
    internal var rightVar: MutableMap<Int, Double> = mutableMapOf()

    /**
     * One row per relation id; entities are projected as v - (a[rel]·v)a[rel], and gradientOne
     * rescales the row with norm2one after each step.
     */
    internal var a = arrayOf<DoubleArray>()
    private var aTmp = arrayOf<DoubleArray>()

    /**
     * Projects the head against the relation's row of a, adds the relation vector to get vecC, and
     * has predictTailUpdate put a value for each entity index into map. The result is in ascending
     * value order, because sortedBy then toMap keeps insertion order. Example: row (0.6, 0.8) and
     * head (1, 0) give a·h = 0.6 and a projected head of (0.64, -0.48), whose dot product with the
     * row is 0.
     */
    override fun predictTail0(head: String, relation: String): Map<String, Double> {
        val e1Vec = DoubleArray(n)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]
        val headVec = entityVec[entity2id[head]!!]

        var tmp1 = 0.0
        for (jj in 0 until n) {
            tmp1 += aRelationId[jj] * headVec[jj]
        }
        for (ii in 0 until n) {
            // e1Vec starts as zeros, so += simply stores the projected component.
            e1Vec[ii] += headVec[ii] - tmp1 * aRelationId[ii]
        }

        val vecC = arrayAdd(e1Vec, relationVec[relationId])

        // Score each entity in parallel coroutines
        val map: MutableMap<String, Double> = mutableMapOf()
        // runBlocking returns only after every launched coroutine has finished, so map is complete
        // before it is filtered and sorted; all coroutines write into this one map.
        runBlocking {
            entityVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    predictTailUpdate(value, aRelationId, vecC, map, index)
                }
            }
        }

        // Remove the head/relation from the result
        map.remove(head)
        map.remove(relation)

        // Sort by values
        return map.toList().sortedBy { (_, value) -> value }.toMap()
    }

    /**
     * Scores every relation index through predictRelationUpdate, passing the raw head and tail
     * vectors without the projection the other predict methods apply; an unknown head or tail name
     * throws at the !!.
     */
    override fun predictRelation0(head: String, tail: String): Map<String, Double> {
        val headVec = entityVec[entity2id[head]!!]
        val tailVec = entityVec[entity2id[tail]!!]

        // Score each relation in parallel coroutines
        val map: MutableMap<String, Double> = mutableMapOf()
        runBlocking {
            relationVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    predictRelationUpdate(value, index, headVec, tailVec, map)
                }
            }
        }

        // Sort by values
        return map.toList().sortedBy { (_, value) -> value }.toMap()
    }

    /**
     * Mirrors predictTail0: the tail is projected and the relation vector is subtracted, so the
     * result is compared against projected candidate heads.
     */
    override fun predictHead0(relation: String, tail: String): Map<String, Double> {
        // Here e1Vec holds the projected tail rather than a head.
        val e1Vec = DoubleArray(n)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]
        val tailVec = entityVec[entity2id[tail]!!]

        var tmp1 = 0.0
        for (jj in 0 until n) {
            tmp1 += aRelationId[jj] * tailVec[jj]
        }
        for (ii in 0 until n) {
            e1Vec[ii] += tailVec[ii] - tmp1 * aRelationId[ii]
        }

        val vecC = arraySub(e1Vec, relationVec[relationId])

        // Score each entity in parallel coroutines
        val map: MutableMap<String, Double> = mutableMapOf()
        runBlocking {
            entityVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    predictHeadUpdate(value, aRelationId, vecC, map, index)
                }
            }
        }

        // Remove the tail/relation from the result
        map.remove(tail)
        map.remove(relation)

        // Sort by values
        return map.toList().sortedBy { (_, value) -> value }.toMap()
    }

    /**
     * Projects head and tail against the relation's row of a and returns true only when euc.d of
     * the projected tail and the projected head plus relation vector is strictly below score; a
     * value equal to score gives false.
     */
    override fun classify(head: String, relation: String, tail: String, score: Double): Boolean {
        val e1Vec = DoubleArray(n)
        val e2Vec = DoubleArray(n)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]
        val headVec = entityVec[entity2id[head]!!]
        val tailVec = entityVec[entity2id[tail]!!]

        var tmp1 = 0.0
        var tmp2 = 0.0
        for (jj in 0 until n) {
            tmp1 += aRelationId[jj] * headVec[jj]
            tmp2 += aRelationId[jj] * tailVec[jj]
        }
        for (ii in 0 until n) {
            e1Vec[ii] += headVec[ii] - tmp1 * aRelationId[ii]
            e2Vec[ii] += tailVec[ii] - tmp2 * aRelationId[ii]
        }

        return euc.d(e2Vec, arrayAdd(e1Vec, relationVec[relation2id[relation]!!])) < score
    }

    /**
     * Each triple is read as (head, tail, relation): first and second are looked up in entity2id
     * and third in relation2id, and any name missing from those maps throws at the !!. Returns
     * this so a call can chain into run.
     */
    override fun prepare(entities: List<String>, relations: List<String>, triples: List<Triple<String, String, String>>): TransH {
        this.entities = entities
        this.relations = relations

        this.entityNum = entities.size
        this.relationNum = relations.size

        // The inner prepare must finish before the loop reads entity2id and relation2id;
        // runBlocking waits for its single launched coroutine.
        runBlocking {
            launch(Dispatchers.Default) {
                prepare(this@TransH, entities, relations)
            }
        }

        // Example: the triple (x, y, r) raises the counts of x and y in entity2num by one each,
        // appends y to leftEntity[r][x] and x to rightEntity[r][y], and passes their ids to add.
        for (triple in triples) {
            if (!this.entity2num.containsKey(this.entity2id[triple.first])) {
                this.entity2num[this.entity2id[triple.first]!!] = 0
            }
            this.entity2num[this.entity2id[triple.first]!!] = this.entity2num[this.entity2id[triple.first]!!]!! + 1

            if (!this.entity2num.containsKey(this.entity2id[triple.second])) {
                this.entity2num[this.entity2id[triple.second]!!] = 0
            }
            this.entity2num[this.entity2id[triple.second]!!] = this.entity2num[this.entity2id[triple.second]!!]!! + 1

            if (!this.leftEntity.containsKey(this.relation2id[triple.third])) {
                this.leftEntity[this.relation2id[triple.third]!!] = mutableMapOf()
            }
            val map = this.leftEntity[this.relation2id[triple.third]!!]!!
            if (!map.containsKey(this.entity2id[triple.first])) {
                this.leftEntity[this.relation2id[triple.third]!!]!![this.entity2id[triple.first]!!] = mutableListOf()
            }
            this.leftEntity[this.relation2id[triple.third]!!]!![this.entity2id[triple.first]!!]!!.add(this.entity2id[triple.second]!!)

            if (!this.rightEntity.containsKey(this.relation2id[triple.third])) {
                this.rightEntity[this.relation2id[triple.third]!!] = mutableMapOf()
            }
            val map2 = this.rightEntity[this.relation2id[triple.third]!!]!!
            if (!map2.containsKey(this.entity2id[triple.second])) {
                this.rightEntity[this.relation2id[triple.third]!!]!![this.entity2id[triple.second]!!] = mutableListOf()
            }
            this.rightEntity[this.relation2id[triple.third]!!]!![this.entity2id[triple.second]!!]!!.add(this.entity2id[triple.first]!!)

            // add receives ids in (head, tail, relation) order.
            this.add(this.entity2id[triple.first]!!, this.entity2id[triple.second]!!, this.relation2id[triple.third]!!)
        }

        // Both stats jobs start only after the loop has filled leftEntity and rightEntity; they
        // run concurrently and both finish before the log lines.
        runBlocking {
            launch(Dispatchers.Default) {
                prepareLeftStats()
            }
            launch(Dispatchers.Default) {
                prepareRightStats()
            }
        }

        logger.info("relationNum=$relationNum")
        logger.info("entityNum=$entityNum")
        return this
    }

    /**
     * Returns the L1 gap: with d = t⊥ - h⊥ - r, it sums |d[i]|. Example with two components: h⊥ =
     * (1, 0), r = (0, 1), t⊥ = (1, 2) give d = (0, 1) and a sum of 1. trainKb wants the true
     * triple's sum at least margin below the corrupted one's.
     */
    private fun calcSum(e1: Int, e2: Int, rel: Int): Double {
        var tmp1 = 0.0
        var tmp2 = 0.0
        var sum = 0.0
        for (jj in 0 until n) {
            tmp1 += a[rel][jj] * entityVec[e1][jj]
            tmp2 += a[rel][jj] * entityVec[e2][jj]
        }
        for (ii in 0 until n) {
            sum += abs(entityVec[e2][ii] - tmp2 * a[rel][ii] - (entityVec[e1][ii] - tmp1 * a[rel][ii]) - relationVec[rel][ii])
        }
        return sum
    }

    /**
     * Divides each component of a in place by vecLen(a); gradientOne and the two-argument norm use
     * it on rows of a.
     */
    internal fun norm2one(a: DoubleArray) {
        val x = vecLen(a)
        for (ii in 0..a.size - 1) {
            a[ii] /= x
        }
    }

    /**
     * The zeroed arrays must exist before the random-fill jobs, which write into their rows;
     * runBlocking waits for every job before bfgs starts.
     */
    override fun run() {
        this.relationVec = Array(relationNum) { DoubleArray(n) }
        this.entityVec = Array(entityNum) { DoubleArray(n) }
        this.a = Array(relationNum) { DoubleArray(n) }
        runBlocking {
            launch(Dispatchers.Default) {
                randomizeRelationVectors()
            }
            launch(Dispatchers.Default) {
                randomizeAndNormalize()
            }
            // One job per chunk index: entityNum = 250 with initbatch = 100 starts 250 / 100 + 1 =
            // 3 jobs, for i = 0, 1 and 2.
            for (i in 0 until entityNum / initbatch + 1) {
                launch(Dispatchers.Default) {
                    randomizeEntityVectors(i)
                }
            }
        }
        bfgs()
    }

    /**
     * Runs nepoch epochs of nbatches batches each. Every batch draws batchSize triple indices
     * through randMax, so triples can repeat or be skipped. res sums the hinge loss of one epoch
     * before it is logged.
     */
    private fun bfgs() {
        this.res = 0.0
        // Integer division: 1005 triples with nbatches = 10 give 100 draws per batch and 1000 per
        // epoch.
        val batchSize = fbH.size / this.nbatches
        logger.info("batchsize : $batchSize")
        // Array.clone copies only the outer array, so each Tmp array holds the same row objects as
        // its live array, and a row written in gradientOne is visible through both.
        this.relationTmp = this.relationVec.clone()
        this.entityTmp = this.entityVec.clone()
        this.aTmp = this.a.clone()
        for (epoch in 0 until this.nepoch) {
            this.res = 0.0
            for (batch in 0 until this.nbatches) {
                for (k in 0 until batchSize) {
                    val i3 = randMax(fbH.size)
                    var j = randMax(this.entityNum)
                    // Threshold out of 1000 for replacing the tail: rightMean = 3 and leftMean = 1
                    // give 1000 * 3 / 4 = 750, and method 0 fixes it at 500. If both means are 0
                    // the division yields NaN, the comparison is false, and the head is replaced.
                    var pr: Double = 1000 * rightMean[fbR[i3]]!! / (rightMean[fbR[i3]]!! + leftMean[fbR[i3]]!!)
                    if (method == 0) {
                        pr = 500.0
                    }
                    if (randMax(1000) < pr) {
                        // Redraws j until (head, relation, j) is not contained in ok.
                        while (this.ok.contains(Triple(fbH[i3], fbR[i3], j))) {
                            j = randMax(this.entityNum)
                        }
                        trainKb(fbH[i3], fbL[i3], fbR[i3], fbH[i3], j, fbR[i3])
                    } else {
                        // Same redraw for a replaced head, checking (j, relation, tail).
                        while (this.ok.contains(Triple(j, fbR[i3], fbL[i3]))) {
                            j = randMax(this.entityNum)
                        }
                        trainKb(fbH[i3], fbL[i3], fbR[i3], j, fbL[i3], fbR[i3])
                    }

                    // Renormalises the rows this sample touched with the one-argument norm, then
                    // pushes the three entity rows against the relation's row of aTmp with the
                    // two-argument norm.
                    norm(this.relationTmp[fbR[i3]])
                    norm(this.entityTmp[fbH[i3]])
                    norm(this.entityTmp[fbL[i3]])
                    norm(this.entityTmp[j])
                    norm(this.entityTmp[fbH[i3]], this.aTmp[fbR[i3]])
                    norm(this.entityTmp[fbL[i3]], this.aTmp[fbR[i3]])
                    norm(this.entityTmp[j], this.aTmp[fbR[i3]])
                }
                // Publishes the working arrays at the end of each batch.
                this.relationVec = this.relationTmp.clone()
                this.entityVec = this.entityTmp.clone()
                this.a = this.aTmp.clone()
            }
            logger.info("epoch:$epoch $res")
        }
    }

    /**
     * The true triple gets belta = -1, which pulls its score down; the corrupted one gets belta =
     * 1, which pushes its score up.
     */
    private fun gradient(e1A: Int, e2A: Int, relA: Int, e1B: Int, e2B: Int, relB: Int) {
        gradientOne(e1A, e2A, relA, -1)
        gradientOne(e1B, e2B, relB, 1)
    }

    /**
     * Hinge step: with margin 1, sum1 = 2 and sum2 = 2.5, 1 + 2 > 2.5, so 0.5 is added to res and
     * both triples get a step. When sum2 >= sum1 + margin nothing changes.
     */
    private fun trainKb(e1a: Int, e2a: Int, rela: Int, e1b: Int, e2b: Int, relb: Int) {
        val sum1 = calcSum(e1a, e2a, rela)
        val sum2 = calcSum(e1b, e2b, relb)
        if (sum1 + this.margin > sum2) {
            this.res += this.margin + sum1 - sum2
            gradient(e1a, e2a, rela, e1b, e2b, relb)
        }
    }

    /**
     * Sign gradient of the L1 score: x is +1 or -1 by the sign of each component of t⊥ - h⊥ - r,
     * with 0 counting as -1. With belta = -1, a positive component raises relationTmp and
     * entityTmp[e1] and lowers entityTmp[e2] by rate, shrinking that component; belta = 1 does the
     * reverse. Dot products and x come from the live arrays, and the writes go to the Tmp arrays.
     */
    private fun gradientOne(e1: Int, e2: Int, rel: Int, belta: Int) {
        var tmp1 = 0.0
        var tmp2 = 0.0
        var sumX = 0.0
        for (jj in 0 until n) {
            tmp1 += a[rel][jj] * entityVec[e1][jj]
            tmp2 += a[rel][jj] * entityVec[e2][jj]
        }
        for (ii in 0 until n) {
            var x = (2 * (entityVec[e2][ii] - tmp2 * a[rel][ii]
                    - (entityVec[e1][ii] - tmp1 * a[rel][ii])
                    - relationVec[rel][ii]))
            x = if (x > 0) 1.0 else -1.0
            // sumX collects x·a[rel] for the second pass over aTmp.
            sumX += x * a[rel][ii]
            relationTmp[rel][ii] -= belta * rate * x
            entityTmp[e1][ii] -= belta * rate * x
            entityTmp[e2][ii] += belta * rate * x

            // aTmp[rel] moves by rate·x, scaled by the head and tail projections tmp1 and tmp2.
            aTmp[rel][ii] += belta * rate * x * tmp1
            aTmp[rel][ii] -= belta * rate * x * tmp2
        }
        for (ii in 0 until n) {
            aTmp[rel][ii] += belta * rate * sumX * entityVec[e1][ii]
            aTmp[rel][ii] -= belta * rate * sumX * entityVec[e2][ii]
        }
        // Renormalises the touched rows, rescales aTmp[rel] with norm2one, then pushes
        // relationTmp[rel] against aTmp[rel].
        norm(this.relationTmp[rel])
        norm(this.entityTmp[e1])
        norm(this.entityTmp[e2])
        norm2one(this.aTmp[rel])
        norm(this.relationTmp[rel], this.aTmp[rel])
    }

    /**
     * Parameter a shadows the field a, and writes go to the passed array. While the dot product of
     * aa and a exceeds 0.1, each component of a moves by rate times aa, then aa by rate times the
     * new a; once the dot product is 0.1 or less, negatives included, aa is rescaled and the loop
     * ends. Example with rate 0.01: aa = (1, 0) and a = (0.5, 0.5) have dot 0.5, so a[0] becomes
     * 0.49 and aa[0] becomes 0.9951.
     */
    private fun norm(a: DoubleArray, aa: DoubleArray) {
        norm2one(aa)
        var x: Double
        var sum = 0.0
        while (true) {
            for (i in 0 until n) {
                sum += sqr(aa[i])
            }
            sum = sqrt(sum)
            for (i in 0 until n) {
                aa[i] /= sum
            }
            x = 0.0
            for (ii in 0 until n) {
                x += aa[ii] * a[ii]
            }
            if (x > 0.1) {
                for (ii in 0 until n) {
                    a[ii] -= rate * aa[ii]
                    aa[ii] -= rate * a[ii]
                }
            } else {
                norm2one(aa)
                break
            }
        }
    }

    internal fun sqr(x: Double): Double {
        return x * x
    }

    /**
     * Writes seven objects in the fixed order that loadVectors reads back; use closes the stream
     * even when a write throws.
     */
    override fun saveVectors(fileName: String) {
        val oos = ObjectOutputStream(FileOutputStream(fileName))
        oos.use {
            oos.writeObject(this.entityVec)
            oos.writeObject(this.relationVec)
            oos.writeObject(this.id2entity)
            oos.writeObject(this.id2relation)
            oos.writeObject(this.entity2id)
            oos.writeObject(this.relation2id)
            oos.writeObject(this.a)
        }
    }

    /**
     * Reads the seven objects in saveVectors' order and assigns each field only when the object
     * has the expected kind, otherwise leaving the field as it was. leftEntity, rightEntity, the
     * mean and variance maps and the Tmp arrays keep their current contents.
     */
    override fun loadVectors(fileName: String) {
        val ois = ObjectInputStream(FileInputStream(fileName))
        ois.use {
            // The filter allows only strings, numbers, hash maps and the Map.Entry array that a hash map
            // reads, rejecting all other classes.
            ois.setObjectInputFilter(
                ObjectInputFilter.Config.createFilter(
                    "java.lang.String;java.lang.Integer;java.lang.Number;java.util.LinkedHashMap;java.util.HashMap;java.util.Map\$Entry;!*"
                )
            )
            var x = ois.readObject()
            if (x is Array<*>) {
                @Suppress("UNCHECKED_CAST")
                this.entityVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                @Suppress("UNCHECKED_CAST")
                this.relationVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                this.id2entity = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                this.id2relation = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                this.entity2id = x as MutableMap<String, Int>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                relation2id = x as MutableMap<String, Int>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                @Suppress("UNCHECKED_CAST")
                a = x as Array<DoubleArray>
            }
        }
    }
}
