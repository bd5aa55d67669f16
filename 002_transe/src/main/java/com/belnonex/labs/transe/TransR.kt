/*
 * Trains and queries knowledge-graph embeddings in which each relation has an m-dimensional vector
 * and an n-by-m matrix that projects n-dimensional entity vectors into the relation's space. A
 * triple is scored by the L1 or squared L2 size of the projected tail minus the projected head
 * minus the relation vector. prepare must run before run: it indexes the triples, builds the
 * per-relation head and tail maps and starts the statistics work. run then allocates and
 * initialises all vectors and trains them with margin updates against sampled corrupted triples.
 * The predict methods and classify read the trained entityVec, relationVec and a, and saveVectors
 * and loadVectors write and read the same seven objects in a fixed order.
 */
package com.belnonex.labs.transe

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging

class TransR : Embedding {

    private val logger = KotlinLogging.logger {}

    /**
     * For each relation id, maps a head id to every tail id seen with it, with one entry per
     * triple, so duplicates repeat.
     */
    internal val leftEntity = mutableMapOf<Int, MutableMap<Int, MutableList<Int>>>()
    /**
     * For each relation id, maps a tail id to every head id seen with it, mirroring leftEntity.
     */
    internal val rightEntity = mutableMapOf<Int, MutableMap<Int, MutableList<Int>>>()

    /**
     * Staging copies that gradientOne and norm update during a batch; bfgs copies them back into
     * the live arrays after each batch.
     */
    private var relationTmp = arrayOf<DoubleArray>()
    private var entityTmp = arrayOf<DoubleArray>()
    /**
     * Per-relation statistics keyed by relation id; bfgs reads rightMean and leftMean of the
     * sampled relation to bias negative sampling.
     */
    internal var leftMean = mutableMapOf<Int, Double>()
    internal var rightMean = mutableMapOf<Int, Double>()
    internal var leftVar = mutableMapOf<Int, Double>()
    internal var rightVar = mutableMapOf<Int, Double>()
    /**
     * Indexed as a[relation][jj][ii], mapping entity coordinate jj to relation-space coordinate
     * ii.
     */
    internal var a = arrayOf<Array<DoubleArray>>()
    private var aTmp = arrayOf<Array<DoubleArray>>()
    /**
     * Relation-space dimension, set equal to the entity dimension n in both constructors.
     */
    var m = 0

    constructor(fileName: String) : super(fileName) {
        m = n
    }

    constructor() : super() {
        m = n
    }

    override fun predictTail0(head: String, relation: String): Map<String, Double> {

        val e1Vec = DoubleArray(m)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]

        val headVec = entityVec[entity2id[head]!!]

        // Project the head entity into the relation space.
        for (ii in 0 until m) {
            for (jj in 0 until n) {
                // Computes the projection as the sum over jj of a[rel][jj][ii] * head[jj], which
                // is the transpose of the stored n-by-m matrix applied to the head.
                e1Vec[ii] += aRelationId[jj][ii] * headVec[jj]
            }
        }

        val vecC = arrayAdd(e1Vec, relationVec[relationId]) //relation + head

        val map = mutableMapOf<String, Double>()

        // runBlocking returns only after every launched per-entity job has finished, so map is
        // complete before it is filtered and sorted.
        runBlocking {
            entityVec.forEachIndexed { index, v ->
                launch(Dispatchers.Default) {
                    transRPredictTail0(this@TransR, v, aRelationId, vecC, map, index)
                }
            }
        }

        // Drops the query head and any key equal to the relation name, so neither is returned as a
        // candidate.
        map.remove(head)
        map.remove(relation)
        // Sorts by ascending score; associate builds a LinkedHashMap, so the returned map keeps
        // that order.
        return map.toList().sortedBy { it.second }.associate { it.first to it.second }
    }

    override fun predictRelation0(head: String, tail: String): Map<String, Double> {

        val headVec = entityVec[entity2id[head]!!]
        val tailVec = entityVec[entity2id[tail]!!]

        val map = mutableMapOf<String, Double>()

        runBlocking {
            relationVec.forEachIndexed { index, v ->
                launch(Dispatchers.Default) {
                    transRPredictRelation0(this@TransR, v, index, headVec, tailVec, map)
                }
            }
        }

        return map.toList().sortedBy { it.second }.associate { it.first to it.second }
    }

    override fun predictHead0(relation: String, tail: String): Map<String, Double> {

        val e1Vec = DoubleArray(m)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]

        val tailVec = entityVec[entity2id[tail]!!]

        // Project the tail entity into the relation space.
        for (ii in 0 until m) {
            for (jj in 0 until n) {
                e1Vec[ii] += aRelationId[jj][ii] * tailVec[jj]
            }
        }

        // Subtracts the relation vector because the head side of the triple is the unknown here,
        // the mirror of predictTail0.
        val vecC = arraySub(e1Vec, relationVec[relationId])

        val map = mutableMapOf<String, Double>()

        runBlocking {
            entityVec.forEachIndexed { index, v ->
                launch(Dispatchers.Default) {
                    transRPredictHead0(this@TransR, v, aRelationId, vecC, map, index)
                }
            }
        }

        map.remove(tail)
        map.remove(relation)
        return map.toList().sortedBy { it.second }.associate { it.first to it.second }
    }

    override fun classify(head: String, relation: String, tail: String, score: Double): Boolean {

        val e1Vec = DoubleArray(m)
        val e2Vec = DoubleArray(m)
        val relationId = relation2id[relation]!!
        val aRelationId = a[relationId]

        val headVec = entityVec[entity2id[head]!!]
        val tailVec = entityVec[entity2id[tail]!!]

        for (ii in 0 until m) {
            for (jj in 0 until n) {
                e1Vec[ii] += aRelationId[jj][ii] * headVec[jj]
                e2Vec[ii] += aRelationId[jj][ii] * tailVec[jj]
            }
        }

        // The triple is accepted only when this distance is strictly below the caller's threshold,
        // so equality counts as false.
        val eucDist = euc.d(e2Vec, arrayAdd(e1Vec, relationVec[relation2id[relation]!!]))

        return eucDist < score

    }

    /**
     * Prepare for training.
     */
    override fun prepare(entities: List<String>, relations: List<String>, triples: List<Triple<String, String, String>>): TransR {
        this.entities = entities
        this.relations = relations
        this.entityNum = entities.size
        this.relationNum = relations.size

        runBlocking {

            // Must finish before the loop below, which looks up each name in entity2id and
            // relation2id; a triple naming an unknown entity or relation throws at the !!.
            transRPrepare(this@TransR, entities, relations)

        }

        // Each triple is read as (head, tail, relation), and the head and tail counts in
        // entity2num grow by one per occurrence.
        triples.forEach { triple ->
            val headId = entity2id[triple.first]!!
            entity2num.putIfAbsent(headId, 0)
            entity2num[headId] = entity2num[headId]!! + 1

            val tailId = entity2id[triple.second]!!
            entity2num.putIfAbsent(tailId, 0)
            entity2num[tailId] = entity2num[tailId]!! + 1

            val relId = relation2id[triple.third]!!

            leftEntity.putIfAbsent(relId, mutableMapOf())
            leftEntity[relId]!!.putIfAbsent(headId, mutableListOf())
            leftEntity[relId]!![headId]!!.add(tailId)

            rightEntity.putIfAbsent(relId, mutableMapOf())
            rightEntity[relId]!!.putIfAbsent(tailId, mutableListOf())
            rightEntity[relId]!![tailId]!!.add(headId)

            add(headId, tailId, relId)
        }

        // The two statistics jobs run concurrently, and runBlocking waits for both before prepare
        // returns.
        runBlocking {

            launch(Dispatchers.Default) {
                prepareLeftStats()

            }
            launch(Dispatchers.Default) {
                prepareRightStats()

            }
        }

        logger.info("relationNum=" + relationNum)
        logger.info("entityNum=" + entityNum)
        return this
    }

    /**
     * Returns the score together with both projected vectors, so trainKb can hand the projections
     * to gradientOne without projecting again.
     */
    private fun calcSum(e1: Int, e2: Int, rel: Int): Triple<Double, DoubleArray, DoubleArray> {
        var sum = 0.0

        val e1Vec = DoubleArray(m)
        val e2Vec = DoubleArray(m)
        val e1eVec = entityVec[e1]
        val e2eVec = entityVec[e2]
        val relrVec = relationVec[rel]
        val relA = a[rel]

        for (ii in 0 until m) {
            for (jj in 0 until n) {
                e1Vec[ii] += relA[jj][ii] * e1eVec[jj]
                e2Vec[ii] += relA[jj][ii] * e2eVec[jj]
            }
        }

        if (l1Flag) {
            for (ii in 0 until m)
                // Example with m = 2: e1Vec = (1, 0), e2Vec = (1, 2) and relrVec = (0, 0.5) give a
                // difference of (0, 1.5), so the L1 score is 1.5 and the squared score is 2.25.
                sum += abs(e2Vec[ii] - e1Vec[ii] - relrVec[ii])
        } else {
            for (ii in 0 until m)
                sum += sqr(e2Vec[ii] - e1Vec[ii] - relrVec[ii])
        }

        return Triple(sum, e1Vec, e2Vec)
    }

    override fun run() {

        relationVec = Array(relationNum) { DoubleArray(m) }
        entityVec = Array(entityNum) { DoubleArray(n) }
        // Allocation happens before the init jobs are launched, because those jobs fill these
        // arrays in place.
        a = Array(relationNum) { Array(n) { DoubleArray(m) } }

        runBlocking {

            launch(Dispatchers.Default) {
                initRelationVectors()
            }
            launch(Dispatchers.Default) {
                initIdentityMatrices()
            }
            // Example: entityNum = 1000 and initbatch = 100 give 11 batches, and the last batch
            // covers no entities.
            val batches = entityNum / initbatch + 1
            for (i in 0 until batches) {
                launch(Dispatchers.Default) {
                    initEntityVectors(i)
                }

            }
        }

        // runBlocking has already waited for every init job, so training starts only on fully
        // initialised arrays.
        bfgs()
    }

    private fun bfgs() {

        res = 0.0
        // Example: 10000 triples and 100 batches give 100 sampled triples per batch; nbatches of
        // zero would throw ArithmeticException.
        val batchSize = fbH.size / nbatches
        logger.info("batchsize : " + batchSize)

        // clone copies only the outer array, so every row is shared between the staging and live
        // arrays, and row updates are visible through both.
        relationTmp = relationVec.clone()
        entityTmp = entityVec.clone()
        aTmp = a.clone()

        for (epoch in 0 until nepoch) {
            res = 0.0
            for (batch in 0 until nbatches) {

                for (k in 0 until batchSize) {
                    val i3 = randMax(fbH.size)
                    var j = randMax(entityNum)

                    // Construct negative triple.
                    var pr = 1000 * rightMean[fbR[i3]]!! / (rightMean[fbR[i3]]!! + leftMean[fbR[i3]]!!)
                    if (method == 0) pr = 500.0

                    if (randMax(1000) < pr) {
                        // Redraws j until the corrupted triple is not in ok, so a known true
                        // triple is never used as the negative example.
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

                    norm(relationTmp[fbR[i3]])
                    norm(entityTmp[fbH[i3]])
                    norm(entityTmp[fbL[i3]])
                    norm(entityTmp[j])

                    // Also caps the projected size of each touched entity under this relation's
                    // matrix, after the plain norm calls above.
                    norm(entityTmp[fbH[i3]], aTmp[fbR[i3]])
                    norm(entityTmp[fbL[i3]], aTmp[fbR[i3]])
                    norm(entityTmp[j], aTmp[fbR[i3]])
                }
                relationVec = relationTmp.clone()
                entityVec = entityTmp.clone()
                a = aTmp.clone()
            }

            logger.info("epoch:" + epoch + ' ' + res)
        }
    }

    private fun gradient(
            e1A: Int, e2A: Int, relA: Int, e1B: Int, e2B: Int, relB: Int,
            tmp1: DoubleArray, tmp2: DoubleArray, tmp3: DoubleArray, tmp4: DoubleArray) {

        gradientOne(e1A, e2A, relA, -1, tmp1, tmp2)
        gradientOne(e1B, e2B, relB, 1, tmp3, tmp4)
    }

    /**
     * The first triple is the true one and the second is the corrupted one.
     */
    private fun trainKb(e1_a: Int, e2_a: Int, rel_a: Int, e1_b: Int, e2_b: Int, rel_b: Int) {

        val sum1 = calcSum(e1_a, e2_a, rel_a)
        val sum2 = calcSum(e1_b, e2_b, rel_b)

        // Example: margin 1, sum1 2 and sum2 2.5 give 3 > 2.5, so res grows by 0.5 and both
        // gradients run; when sum2 is at least sum1 + margin nothing changes.
        if (sum1.first + margin > sum2.first) {
            res += margin + sum1.first - sum2.first
            gradient(
                    e1_a, e2_a, rel_a, e1_b, e2_b, rel_b,
                    sum1.second, sum1.third, sum2.second, sum2.third)
        }
    }

    /**
     * belta -1 moves the triple's parameters toward a lower score, as used for the true triple,
     * and belta 1 moves them toward a higher score for the corrupted one.
     */
    private fun gradientOne(e1: Int, e2: Int, rel: Int, belta: Int, tmp1_vec: DoubleArray, tmp2_vec: DoubleArray) {

        var x: Double

        val e1Vec = entityVec[e1]
        val e2Vec = entityVec[e2]
        val relVec = relationVec[rel]
        val e1Tmp = entityTmp[e1]
        val e2Tmp = entityTmp[e2]
        val relTmp = relationTmp[rel]
        val relA = a[rel]
        val relATmp = aTmp[rel]

        for (ii in 0 until m) {

            // This is the derivative of the squared difference; in L1 mode only its sign is used,
            // and an exact zero becomes -1.
            x = 2 * (tmp2_vec[ii] - tmp1_vec[ii] - relVec[ii])

            if (l1Flag)
                x = if (x > 0) 1.0 else -1.0

            for (jj in 0 until n) {
                // Matrix, entity and relation updates read values from entityVec, relationVec and
                // a, while the writes go to the staging arrays.
                relATmp[jj][ii] -= belta * rate * x * (e1Vec[jj] - e2Vec[jj])
                e1Tmp[jj] -= belta * rate * x * relA[jj][ii]
                e2Tmp[jj] += belta * rate * x * relA[jj][ii]
            }

            relTmp[ii] -= belta * rate * x
        }
    }

    /**
     * Shrinks the entity vector and the projection matrix until the projected vector has a squared norm of at most 1.
     */
    private fun norm(v: DoubleArray, aMat: Array<DoubleArray>) {

        val lambda = 1.0
        while (true) {
            var x = 0.0
            for (ii in 0 until m) {
                var tmp = 0.0
                for (jj in 0 until n) {
                    tmp += aMat[jj][ii] * v[jj]
                }
                x += sqr(tmp)
            }
            if (x > 1) {
                for (ii in 0 until m) {
                    var tmp = 0.0
                    for (jj in 0 until n) {
                        tmp += aMat[jj][ii] * v[jj]
                    }
                    tmp *= 2.0
                    for (jj in 0 until n) {
                        aMat[jj][ii] -= rate * lambda * tmp * v[jj]
                        // Each v update uses the aMat entry that was just changed on the line
                        // above. Example with m = n = 1, A = 1, v = 2 and rate 0.01: x = 4 and tmp
                        // = 4, so A becomes 0.92 and v becomes 1.9632, and the squared projection
                        // falls to about 3.26.
                        v[jj] -= rate * lambda * tmp * aMat[jj][ii]
                    }
                }
            } else break
        }
    }

    internal fun sqr(x: Double): Double {
        return x * x
    }

    override fun saveVectors(fileName: String) {
        // use closes the object stream, which also closes the file stream, even when a write
        // throws.
        val oos = ObjectOutputStream(FileOutputStream(fileName))

        oos.use {
            oos.writeObject(entityVec)
            oos.writeObject(relationVec)
            oos.writeObject(id2entity)
            oos.writeObject(id2relation)
            oos.writeObject(entity2id)
            oos.writeObject(relation2id)
            // Only these seven objects are written; the per-relation statistics and the head and
            // tail maps are not saved.
            oos.writeObject(a)
        }
    }

    override fun loadVectors(fileName: String) {
        val ois = ObjectInputStream(FileInputStream(fileName))
        ois.use {
            // The filter has to be set before the first readObject, because the stream rejects a
            // filter change once reading has started.
            ois.setObjectInputFilter(ObjectInputFilter { vectorFileFilter(it) })

            var x = ois.readObject()
            // Each value is assigned only when its runtime type matches; otherwise the field keeps
            // its current value. The casts do not check element types.
            if (x is Array<*>) entityVec = x as Array<DoubleArray>

            x = ois.readObject()
            if (x is Array<*>) relationVec = x as Array<DoubleArray>

            x = ois.readObject()
            if (x is MutableMap<*, *>) id2entity = x as MutableMap<Int, String>

            x = ois.readObject()
            if (x is MutableMap<*, *>) id2relation = x as MutableMap<Int, String>

            x = ois.readObject()
            if (x is MutableMap<*, *>) entity2id = x as MutableMap<String, Int>

            x = ois.readObject()
            if (x is MutableMap<*, *>) relation2id = x as MutableMap<String, Int>

            x = ois.readObject()
            if (x is Array<*>) a = x as Array<Array<DoubleArray>>
        }

    }

    /**
     * Array types are unwrapped to their element type, so only primitives, String, java.lang
     * numbers, java.util maps and the Map.Entry array that a HashMap reads, or arrays of them,
     * pass. Entries with no class return UNDECIDED and are left to the stream's other checks.
     */
    private fun vectorFileFilter(info: ObjectInputFilter.FilterInfo): ObjectInputFilter.Status {
        var c: Class<*> = info.serialClass() ?: return ObjectInputFilter.Status.UNDECIDED
        // Example: Array<Array<DoubleArray>> unwraps to the primitive double and passes, and
        // Array<String> unwraps to String.
        while (c.isArray) c = c.componentType
        val allowed = c.isPrimitive ||
                c == String::class.java ||
                (Number::class.java.isAssignableFrom(c) && c.name.startsWith("java.lang.")) ||
                (Map::class.java.isAssignableFrom(c) && c.name.startsWith("java.util.")) ||
                c == Map.Entry::class.java
        return if (allowed) ObjectInputFilter.Status.ALLOWED else ObjectInputFilter.Status.REJECTED
    }
}
