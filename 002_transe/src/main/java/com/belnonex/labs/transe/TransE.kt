/*
 * Trains and queries TransE-style embeddings, in which a head vector plus a relation vector is
 * compared with a tail vector. prepare must run before run: it resolves names to ids, counts each
 * relation's head and tail occurrences, and passes every triple to add. run initializes the
 * vectors, then trains them on corrupted triples, writing into scratch copies that replace the
 * live arrays after each batch. The query methods score candidates in parallel coroutines and
 * return maps in ascending score order.
 */
package com.belnonex.labs.transe

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging

/**
 * Class to implement the algorithm of Bordes's TransE.
 */
class TransE : Embedding {

    /**
     * Logger (using KotlinLogging based on slf4j)
     */
    val logger = KotlinLogging.logger {}

    /**
     * leftEntity Map is used for Wang et al. (2014)'s bernoulli trick
     * leftEntity(n, m) := the number of tripples have n as its head entity
     * leftEntity is indexed by relation identifier
     */
    internal val leftEntity: MutableMap<Int, MutableMap<Int, Int>> = mutableMapOf()

    /**
     * rightEntity Map is used for Wang et al. (2014)'s bernoulli trick
     * rightEntity(n, m) := the number of tripples have n as its tail entity
     * rightEntity is indexed by relation identifier
     */
    internal val rightEntity: MutableMap<Int, MutableMap<Int, Int>> = mutableMapOf()

    /**
     * The number of head entity
     */
    internal val leftNum: MutableMap<Int, Double> = mutableMapOf()

    /**
     * The number of tail entity
     */
    internal val rightNum: MutableMap<Int, Double> = mutableMapOf()

    /**
     * temporal storage for performing bfgs method
     */
    private var relationTmp: Array<DoubleArray> = arrayOf()

    /**
     * temporal storage for performing bfgs method
     */
    private var entityTmp: Array<DoubleArray> = arrayOf()

    /**
     * Counstructor for TransE classs, which receive the path stored the saved embedding.
     * @param[fileName] the file path to the embedding serialized to binary file
     */
    constructor(fileName: String) : super(fileName)

    constructor() : super()

    /**
     * One coroutine per relation calls predictRelationAction with the arraySub result of tail and
     * head, and runBlocking returns only after all of them finish. toMap keeps the sorted order,
     * so the first key has the smallest score. An unknown name throws at the !! lookup.
     */
    override fun predictRelation0(head: String, tail: String): Map<String, Double> {
        val vecH = entityVec[entity2id[head]!!]
        val vecT = entityVec[entity2id[tail]!!]
        val vecC = arraySub(vecT, vecH)
        val map = mutableMapOf<String, Double>()
        runBlocking {
            relationVec
                .forEachIndexed { index, value ->
                    launch(Dispatchers.Default) {
                        predictRelationAction(map, index, vecC, value)
                    }
                }
        }
        return map.toList().sortedBy { it.second }.toMap()
    }

    /**
     * Same scheme as predictRelation0, with tail and relation as the fixed input and every entity
     * scored as a head.
     */
    override fun predictHead0(relation: String, tail: String): Map<String, Double> {
        val vecR = relationVec[relation2id[relation]!!]
        val vecT = entityVec[entity2id[tail]!!]
        val vecC = arraySub(vecT, vecR)
        val map = mutableMapOf<String, Double>()
        runBlocking {
            entityVec
                .forEachIndexed { index, value ->
                    launch(Dispatchers.Default) { predictHeadAction(map, index, vecC, value) }
                }
        }
        return map.toList().sortedBy { it.second }.toMap()
    }

    /**
     * Accepts only when euc.d is strictly below score, so a distance equal to score is rejected.
     */
    override fun classify(head: String, relation: String, tail: String, score: Double): Boolean {
        val vecH = entityVec[entity2id[head]!!]
        val vecR = relationVec[relation2id[relation]!!]
        val vecT = entityVec[entity2id[tail]!!]
        val distance: Double = euc.d(vecT, arrayAdd(vecH, vecR))
        logger.debug("Distance: $distance")
        return distance < score
    }

    /**
     * Each coroutine appends through constructKgAction to the shared ret, which is returned only
     * after runBlocking has waited for all of them.
     */
    fun constructKG(score: Double): List<Triple<String, String, String>> {
        val ret = mutableListOf<Triple<String, String, String>>()
        runBlocking {
            entityVec.forEachIndexed { indexH, vecH ->
                launch(Dispatchers.Default) {
                    constructKgAction(vecH, score, ret, indexH)
                }
            }
        }
        return ret
    }

    override fun predictTail0(head: String, relation: String): Map<String, Double> {
        val vecA = entityVec[entity2id[head]!!]
        val vecR = relationVec[relation2id[relation]!!]
        val vecC = arrayAdd(vecA, vecR)
        val map = mutableMapOf<String, Double>()
        runBlocking {
            entityVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    predictTailAction(vecC, value, map, index)
                }
            }
        }
        return map.toList().sortedBy { it.second }.toMap()
    }

    override fun prepare(entities: List<String>, relations: List<String>, triples: List<Triple<String, String, String>>): TransE {
        //This method receive the limited number of candidates of entities and relateions
        this.entities = entities
        this.relations = relations
        // This must finish before the loop, which reads entity2id and relation2id with !! and
        // throws for any name that has not been registered.
        runBlocking {
            prepare(this, entities, relations)
        }
        // Triples are read as (head, tail, relation): (a, b, r) and (a, c, r) leave
        // leftEntity[r][a] = 2 and rightEntity[r][b] = rightEntity[r][c] = 1.
        for (triple in triples) {
            //TODO Onlyt we care is the embedding from given triples,
            // but external dataset might contain novel entity.
            val relation = relation2id[triple.third]!!
            if (!leftEntity.containsKey(relation)) {
                leftEntity[relation] = mutableMapOf()
            }
            val head = entity2id[triple.first]!!
            if (!leftEntity[relation]!!.containsKey(head)) {
                leftEntity[relation]!![head] = 0
            }
            leftEntity[relation]!![head] = leftEntity[relation]!![head]!! + 1

            if (!rightEntity.containsKey(relation)) {
                rightEntity[relation] = mutableMapOf()
            }
            val tail = entity2id[triple.second]!!
            if (!rightEntity[relation]!!.containsKey(tail)) {
                rightEntity[relation]!![tail] = 0
            }
            rightEntity[relation]?.put(tail, rightEntity[relation]!![tail]!! + 1)
            add(head, tail, relation)
        }

        runBlocking {
            launch(Dispatchers.Default) {
                prepareLeftAverages()
            }
            launch(Dispatchers.Default) {
                prepareRightAverages()
            }
        }

        logger.info("relationNum=$relationNum")
        logger.info("entityNum=$entityNum")
        return this
    }

    override fun run() {
        logger.info("Start Initializing")
        val start = System.currentTimeMillis()
        // Vectors get length n before any init coroutine runs, and bfgs starts only after
        // runBlocking has waited for every one of them.
        relationVec = Array<DoubleArray>(relationNum) { _ -> DoubleArray(n) }
        entityVec = Array<DoubleArray>(entityNum) { _ -> DoubleArray(n) }
        runBlocking {
            launch(Dispatchers.Default) { initRelationVectors() }
            // The plus one covers a remainder: 250 entities with initbatch 100 give batch indices
            // 0, 1 and 2.
            val batches = entityNum / initbatch + 1
            for (i in 0 until batches) {
                launch(Dispatchers.Default) { initEntityBatch(i) }
            }
        }
        val timeElapsed = System.currentTimeMillis() - start
        logger.info("End Initializing (${timeElapsed}ms)")
        bfgs()
    }

    /**
     * Runs nepoch epochs of nbatches batches. Each sample corrupts a stored triple's tail or head
     * with a random entity j and passes both to trainKb. res sums one epoch's margin loss.
     */
    private fun bfgs() {
        logger.info("Start BFGS")
        res = 0.0
        // Integer division: 1000 triples with nbatches 30 give 33 samples per batch, and fewer
        // triples than nbatches give 0.
        val batchsize = fbH.size / nbatches
        logger.info("batchsize: $batchsize")
        for (epoch in 0 until nepoch) {
            res = 0.0
            for (batch in 0 until nbatches) {
                // Per-row copies: distances are read from the live arrays as they stood at batch
                // start, so updates within one batch never see each other.
                relationTmp = Array(relationVec.size) { relationVec[it].clone() }
                entityTmp = Array(entityVec.size) { entityVec[it].clone() }
                for (k in 0 until batchsize) {
                    val i3 = randMax(fbH.size)
                    var j = randMax(entityNum)
                    var pr = 500.0
                    if (method != 0) {
                        // Per-thousand scale: rightNum 3 and leftNum 1 give pr = 750, so the tail
                        // branch is taken when randMax(1000) is below 750. With method 0, pr stays
                        // 500.
                        pr = 1000.0 * rightNum[fbR[i3]]!! / (rightNum[fbR[i3]]!! + leftNum[fbR[i3]]!!)
                    }
                    if (randMax(1000) < pr) {
                        while (ok.contains(Triple(fbH[i3], fbR[i3], j))) {
                            j = randMax(entityNum)
                        }
                        trainKb(fbH[i3], fbL[i3], fbR[i3], fbH[i3], j, fbR[i3])
                    } else {
                        while (ok.contains(Triple(j, fbR[i3], fbL[i3]))) {
                            j = randMax(entityNum)
                        }
                        trainKb(fbH[i3], fbL[i3], fbR[i3], j, fbL[i3], fbR[i3])
                    }
                    // norm runs on all four touched scratch rows after every sample, even when
                    // trainKb made no update.
                    norm(relationTmp[fbR[i3]])
                    norm(entityTmp[fbH[i3]])
                    norm(entityTmp[fbL[i3]])
                    norm(entityTmp[j])
                }
                // Array clone is shallow, so the live arrays share rows with the scratch arrays
                // until the next batch copies them row by row.
                relationVec = relationTmp.clone()
                entityVec = entityTmp.clone()
            }
            logger.info("epoch:$epoch $res")
        }
    }

    /**
     * Without l1Flag the result is the squared L2 distance, with no root. With head (0, 0),
     * relation (0.5, 0.5) and tail (1, 0), L1 gives 1.0 and squared L2 gives 0.5.
     */
    private fun calcSum(e1: Int, e2: Int, rel: Int): Double {
        var sum = 0.0
        val e2Vec = entityVec[e2]
        val e1Vec = entityVec[e1]
        val relVec = relationVec[rel]
        if (l1Flag) {
            for (ii in 0 until n) {
                sum += abs(e2Vec[ii] - e1Vec[ii] - relVec[ii])
            }
        } else {
            for (ii in 0 until n) {
                sum += (e2Vec[ii] - e1Vec[ii] - relVec[ii]).pow(2.0)
            }
        }
        return sum
    }

    /**
     * Reads the live vectors and writes only scratch rows. For triple A, adding rate * x to
     * relation and head and subtracting it from the tail shrinks the residual. Triple B gets
     * opposite signs, which widens its distance.
     */
    private fun gradient(e1A: Int, e2A: Int, relA: Int, e1B: Int, e2B: Int, relB: Int) {
        val e2AVec = entityVec[e2A]
        val e1AVec = entityVec[e1A]
        val relAVec = relationVec[relA]

        val e2BVec = entityVec[e2B]
        val e1BVec = entityVec[e1B]
        val relBVec = relationVec[relB]

        val e2ATmp = entityTmp[e2A]
        val e1ATmp = entityTmp[e1A]
        val relATmp = relationTmp[relA]

        val e2BTmp = entityTmp[e2B]
        val e1BTmp = entityTmp[e1B]
        val relBTmp = relationTmp[relB]

        for (ii in 0 until n) {
            // x is twice the residual, the derivative of its square. With l1Flag it becomes the
            // sign, and a zero residual counts as -1.0. A residual of 0.3 with rate 0.01 adds
            // 0.006 to relATmp[ii].
            var x = 2 * (e2AVec[ii] - e1AVec[ii] - relAVec[ii])
            if (l1Flag) {
                x = if (x > 0) 1.0 else -1.0
            }
            relATmp[ii] -= -1 * rate * x
            e1ATmp[ii] -= -1 * rate * x
            e2ATmp[ii] += -1 * rate * x

            x = 2 * (e2BVec[ii] - e1BVec[ii] - relBVec[ii])
            if (l1Flag) {
                x = if (x > 0) 1.0 else -1.0
            }
            relBTmp[ii] -= rate * x
            e1BTmp[ii] -= rate * x
            e2BTmp[ii] += rate * x
        }
    }

    /**
     * Updates only while the positive distance plus margin exceeds the negative one. With margin
     * 1.0, sum1 0.5 and sum2 1.2, res grows by 0.3. With sum2 1.6 nothing changes.
     */
    private fun trainKb(e1A: Int, e2A: Int, relA: Int, e1B: Int, e2B: Int, relB: Int) {
        val sum1 = calcSum(e1A, e2A, relA)
        val sum2 = calcSum(e1B, e2B, relB)
        if (sum1 + margin > sum2) {
            res += margin + sum1 - sum2
            gradient(e1A, e2A, relA, e1B, e2B, relB)
        }
    }

    /**
     * The order of these six writes must match the reads in loadVectors. use closes the stream
     * even if a write throws.
     */
    override fun saveVectors(fileName: String) {
        val oos = ObjectOutputStream(FileOutputStream(fileName))
        oos.use {
            oos.writeObject(entityVec)
            oos.writeObject(relationVec)
            oos.writeObject(id2entity)
            oos.writeObject(id2relation)
            oos.writeObject(entity2id)
            oos.writeObject(relation2id)
        }
    }

    override fun loadVectors(fileName: String) {
        val ois = ObjectInputStream(FileInputStream(fileName))
        ois.use {
            // The filter must be set before the first readObject so that every object in the
            // stream is checked.
            ois.setObjectInputFilter(vectorsFilter)
            var x = ois.readObject()
            // An object of another type leaves the field unchanged, but the read still advances,
            // so the sequence must match saveVectors.
            if (x is Array<*>) {
                this.entityVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                this.relationVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                this.id2entity = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                this.id2relation = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                this.entity2id = x as MutableMap<String, Int>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                this.relation2id = x as MutableMap<String, Int>
            }
        }
    }

    /**
     * Restricts the classes read from a saved embedding to arrays, boxed numbers, strings and collections.
     */
    private val vectorsFilter: ObjectInputFilter =
        ObjectInputFilter.Config.createFilter("java.lang.*;java.util.**;kotlin.collections.*;!*")

}
