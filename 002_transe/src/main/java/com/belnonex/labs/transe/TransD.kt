/*
 * Trains and queries a TransD knowledge-graph embedding. Each entity has a vector and a projection
 * vector of size n, and each relation has a vector and a projection vector of size m. A triple's
 * entity is projected as (projection·entity)·relationProjection + entity. prepare must run before
 * training: it fills the per-relation head and tail indexes and the counts. run then allocates and
 * initialises the vectors and trains them with stochastic margin-ranking updates. The predict
 * methods and classify read the trained arrays, fanning per-candidate scoring out to coroutines
 * that fill one result map. saveVectors and loadVectors store the four arrays and four id maps in
 * a fixed order.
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
import mu.KLogger
import mu.KotlinLogging

class TransD : Embedding {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * For each relation id, maps each head id to the tail ids seen with it; a triple listed twice
     * adds its tail twice.
     */
    val leftEntity = mutableMapOf<Int, MutableMap<Int, MutableList<Int>>>()
    /**
     * Mirror of leftEntity: for each relation id, maps each tail id to its head ids.
     */
    val rightEntity = mutableMapOf<Int, MutableMap<Int, MutableList<Int>>>()

    /**
     * Working copies written by gradient and the norm methods during a batch; bfgs copies them
     * back into the live arrays after each batch.
     */
    private var relationTmp = arrayOf<DoubleArray>()
    private var entityTmp = arrayOf<DoubleArray>()
    private var relationTransTmp = arrayOf<DoubleArray>()
    private var entityTransTmp = arrayOf<DoubleArray>()

    /**
     * Keyed by relation id; bfgs reads leftMean and rightMean with !!, so every relation used in
     * training must have an entry before run.
     */
    var leftMean = mutableMapOf<Int, Double>()
    var rightMean = mutableMapOf<Int, Double>()
    var leftVar = mutableMapOf<Int, Double>()
    var rightVar = mutableMapOf<Int, Double>()
    /**
     * Projection vectors: one of length n per entity and one of length m per relation, allocated
     * in run.
     */
    var entityTransVec = arrayOf<DoubleArray>()
    var relationTransVec = arrayOf<DoubleArray>()

    /** Dimension of the relation space, defaults to the entity dimension n */
    var m: Int

    init {
        // Runs before either secondary constructor body, so m takes the value n has after
        // Embedding has initialised; set m before run to use a different relation dimension.
        m = n
    }

    constructor(fileName: String) : super(fileName)
    constructor() : super()

    /** [head]-[relation]->xxx : xxx is found */
    override fun predictTail0(head: String, relation: String): Map<String, Double> {
        val idRelation = relation2id[relation]!!
        val relVec = relationTransVec[idRelation]

        val headVec: DoubleArray = entityVec[entity2id[head]!!]
        val headTransVec: DoubleArray = entityTransVec[entity2id[head]!!]

        // Builds the projected head: the scalar e2 = headTrans·head scales the relation
        // projection, and the first n slots also add the head itself; with n=2, m=3, head (1,2),
        // headTrans (0.5,0.5) and relation projection (1,0,2), e2 is 1.5 and tmp is (2.5,2,3).
        val tmp = DoubleArray(m)
        var e2 = 0.0
        for (ii in 0 until n) {
            e2 += headTransVec[ii] * headVec[ii]
        }
        for (ii in 0 until m) {
            tmp[ii] = e2 * relVec[ii]
            if (ii < n) {
                tmp[ii] += headVec[ii]
            }
        }


        // vec is the point that a correct tail's projection should land on: the projected head
        // plus the relation vector.
        val vec = arrayAdd(tmp, relationVec[relation2id[relation]!!])
        val res = mutableMapOf<String, Double>()

        // runBlocking returns only after every per-entity coroutine finishes, so res is complete
        // before the removals and the sort.
        runBlocking {
            entityVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    TransDPredictTail0Update(this@TransD, value, index, relVec, vec, res)()
                }
            }
        }
        // Drops entries keyed by the head name or the relation name, so the query's own inputs are
        // not returned.
        res.remove(head)
        res.remove(relation)

        // Sorted ascending by score, so the lowest scores come first; toMap keeps that order.
        return res.toList().sortedBy { (_, v) -> v }.toMap()
    }

    /** [head]-xxx->[tail] : xxx is found */
    override fun predictRelation0(head: String, tail: String): Map<String, Double> {
        val headVec: DoubleArray = entityVec[entity2id[head]!!]
        val tailVec: DoubleArray = entityVec[entity2id[tail]!!]
        val headTransVec: DoubleArray = entityTransVec[entity2id[head]!!]
        val tailTransVec: DoubleArray = entityTransVec[entity2id[tail]!!]
        var e1 = 0.0
        var e2 = 0.0

        // Both projection scalars are computed once here because they depend only on the two
        // entities, not on the candidate relation.
        for (ii in 0 until n) {
            e1 += headTransVec[ii] * headVec[ii]
            e2 += tailTransVec[ii] * tailVec[ii]
        }
        val res = mutableMapOf<String, Double>()

        // One coroutine per relation; all of them write to the same res map.
        runBlocking {
            relationVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    TransDPredictRelation0Update(
                        value,
                        this@TransD,
                        index,
                        e1,
                        e2,
                        headVec,
                        tailVec,
                        res
                    )()
                }
            }
        }

        return res.toList().sortedBy { (_, v) -> v }.toMap()
    }

    /** xxx-[relation]->[tail] : xxx is found */
    override fun predictHead0(relation: String, tail: String): Map<String, Double> {
        val idRelation = relation2id[relation]!!
        val relVec = relationTransVec[idRelation]

        val tailVec: DoubleArray = entityVec[entity2id[tail]!!]
        val tailTransVec: DoubleArray = entityTransVec[entity2id[tail]!!]

        // Same projection as in predictTail0, applied to the tail.
        val tmp = DoubleArray(m)
        var e2 = 0.0
        for (ii in 0 until n) {
            e2 += tailTransVec[ii] * tailVec[ii]
        }
        for (ii in 0 until m) {
            tmp[ii] = e2 * relVec[ii]
            if (ii < n) {
                tmp[ii] += tailVec[ii]
            }
        }

        // Subtracting the relation vector gives the point a correct head's projection should land
        // on, since head plus relation should be close to tail in projected space.
        val vec = arraySub(tmp, relationVec[relation2id[relation]!!])
        val res = mutableMapOf<String, Double>()

        runBlocking {
            entityVec.forEachIndexed { index, value ->
                launch(Dispatchers.Default) {
                    TransDPredictHead0Update(this@TransD, value, index, relVec, vec, res)()
                }
            }
        }

        // Drops entries keyed by the tail name or the relation name.
        res.remove(tail)
        res.remove(relation)


        return res.toList().sortedBy { (_, v) -> v }.toMap()
    }

    /**
     * Projects both entities through the relation, measures euc.d between the projected tail and
     * the projected head plus relation, and accepts the triple when that distance is below score;
     * an unknown name throws at the !!.
     */
    override fun classify(head: String, relation: String, tail: String, score: Double): Boolean {
        val idRelation = relation2id[relation]!!
        val relVec = relationTransVec[idRelation]

        val headVec: DoubleArray = entityVec[entity2id[head]!!]
        val tailVec: DoubleArray = entityVec[entity2id[tail]!!]
        val headTransVec: DoubleArray = entityTransVec[entity2id[head]!!]
        val tailTransVec: DoubleArray = entityTransVec[entity2id[tail]!!]

        val tmp1 = DoubleArray(m)
        val tmp2 = DoubleArray(m)

        var e1 = 0.0
        var e2 = 0.0
        for (ii in 0 until n) {
            e1 += headTransVec[ii] * headVec[ii]
            e2 += tailTransVec[ii] * tailVec[ii]
        }
        for (ii in 0 until m) {
            tmp1[ii] = e1 * relVec[ii]
            tmp2[ii] = e2 * relVec[ii]
            if (ii < n) {
                tmp1[ii] += headVec[ii]
                tmp2[ii] += tailVec[ii]
            }
        }

        val distance = euc.d(tmp2, arrayAdd(tmp1, relationVec[relation2id[relation]!!]))
        return distance < score
    }

    override fun prepare(
        entities: List<String>,
        relations: List<String>,
        triples: List<Triple<String, String, String>>
    ): TransD {
        this.entities = entities
        this.relations = relations
        entityNum = entities.size
        relationNum = relations.size
        runBlocking {
            TransDPrepare(this@TransD, entities, relations)()
        }

        // Each triple is read as (head, tail, relation): first and second are entity names, third
        // is a relation name, and any name missing from the id maps throws.
        for (triple in triples) {
            // entity2num counts how many triples each entity takes part in, counting its head and
            // tail roles separately.
            entity2num[entity2id[triple.first]!!] = entity2num.getOrDefault(entity2id[triple.first]!!, 0) + 1
            entity2num[entity2id[triple.second]!!] = entity2num.getOrDefault(entity2id[triple.second]!!, 0) + 1
            leftEntity.getOrPut(relation2id[triple.third]!!) { mutableMapOf() }.getOrPut(entity2id[triple.first]!!) { mutableListOf() }.add(entity2id[triple.second]!!)
            rightEntity.getOrPut(relation2id[triple.third]!!) { mutableMapOf() }.getOrPut(entity2id[triple.second]!!) { mutableListOf() }.add(entity2id[triple.first]!!)
            // add receives the head, tail and relation ids, in that order.
            this.add(entity2id[triple.first]!!, entity2id[triple.second]!!, relation2id[triple.third]!!)

        }
        // Left and right statistics are built concurrently; runBlocking waits for both before
        // logging and returning.
        runBlocking {
            launch(Dispatchers.Default) {
                prepareLeftStatistics()
            }
            launch(Dispatchers.Default) {
                prepareRightStatistics()
            }
        }
        logger.info("relationNum=${relationNum}")
        logger.info("entityNum=${entityNum}")
        return this
    }

    /**
     * Projects both entities through relation rel into tmp1 and tmp2. Returns the L1 distance
     * between projected head plus relation and projected tail, along with the two projection
     * scalars. gradient reuses these buffers and scalars, so they must come from the same call.
     */
    private fun calcSum(e1: Int, e2: Int, rel: Int, tmp1: DoubleArray, tmp2: DoubleArray): Triple<Double, Double, Double> {
        var sum = 0.0
        var e1_d = 0.0
        var e2_d = 0.0
        for (ii in 0 until n) {
            e1_d += entityTransVec[e1][ii] * entityVec[e1][ii]
            e2_d += entityTransVec[e2][ii] * entityVec[e2][ii]
        }
        for (ii in 0 until m) {
            tmp1[ii] = e1_d * relationTransVec[rel][ii]
            tmp2[ii] = e2_d * relationTransVec[rel][ii]
            if (ii < n) {
                tmp1[ii] += entityVec[e1][ii]
                tmp2[ii] += entityVec[e2][ii]
            }
            sum += abs(tmp1[ii] + relationVec[rel][ii] - tmp2[ii])
        }
        return Triple(sum, e1_d, e2_d)
    }

    /**
     * Rescales the first dimension entries of con to unit L2 length only when the length exceeds
     * 1; for example (3,4) becomes (0.6,0.8), while (0.3,0.4) is left as it is.
     */
    internal fun norm(con: DoubleArray, dimension: Int) {
        val x = (0 until dimension).map { con[it] * con[it] }.sum()
        val y = sqrt(x);
        if (y>1) {
            (0 until dimension).forEach {
                con[it] /= y
            }
        }
    }

    /**
     * Soft constraint on the projected entity: x is its squared length and tmp1 is the sum of
     * 2·proj·relTrans. Only when x exceeds 1 does one step of size rate shrink it, moving
     * relTrans, con and conTrans.
     */
    private fun norm(con: DoubleArray, conTrans: DoubleArray, relTrans: DoubleArray) {
        var x = 0.0
        var e = 0.0
        for (ii in 0 until n) {
            e+= con[ii]* conTrans[ii]
        }
        var tmp1 = 0.0
        for (ii in 0 until m) {
            var tmp = e * relTrans[ii]
            if (ii< n) {
                tmp += con[ii]
            }
            x+=tmp*tmp
            tmp1 += tmp * 2 * relTrans[ii]
        }
        if (x>1)
        {
            val lambda = 1.0
            // The projection is recomputed per slot and then doubled, which is the derivative of
            // its square.
            for (ii in 0 until m) {
                var tmp = e * relTrans[ii]
                if (ii< n) {
                    tmp+= con[ii]
                }
                tmp += tmp;
                relTrans[ii] -= rate * lambda * tmp * e;
                if (ii< n) {
                    con[ii] -= rate * lambda * tmp;
                }
            }
            // tmp1 was computed before the loop above changed relTrans and con; the conTrans
            // update reads con after its update on the previous line.
            for(ii in 0 until n) {
                con[ii] -= rate * lambda * tmp1 * conTrans[ii]
                conTrans[ii] -=  rate * lambda * tmp1 * con[ii]
            }
        }
    }

    /**
     * Applied after each training sample to the relation and the three entities it touched: plain
     * length capping first, then the projected-length step, all on the working copies.
     */
    fun norm(h: Int, t: Int, r: Int, j: Int)
    {
        norm(relationTmp[r], m);
        norm(entityTmp[h], n);
        norm(entityTmp[t], n);
        norm(entityTmp[j], n);
        norm(entityTmp[h], entityTransTmp[h], relationTransTmp[r]);
        norm(entityTmp[t], entityTransTmp[t], relationTransTmp[r]);
        norm(entityTmp[j], entityTransTmp[j], relationTransTmp[r]);
    }

    override fun run() {
        // Allocation discards any earlier vectors. Initialisation then runs as one relation
        // coroutine plus entityNum / initbatch + 1 entity batches; for example, 1000 entities with
        // initbatch 100 give 11 batches. All of them finish before training starts.
        relationVec = Array(relationNum) { DoubleArray(m) }
        entityVec = Array(entityNum) { DoubleArray(n) }
        relationTransVec = Array(relationNum) { DoubleArray(m) }
        entityTransVec = Array(entityNum) { DoubleArray(n) }
        runBlocking {
            launch(Dispatchers.Default) {
                initRelationVectors()
            }
            val entityBatchRange = entityNum / initbatch + 1
            for (a in 0 until entityBatchRange) {
                launch(Dispatchers.Default) {
                    initEntityVectors(a)
                }
            }
        }
        bfgs()
    }

    private fun bfgs() {
        res = 0.0
        // Integer division; samples left over after getNbatches batches are skipped each epoch,
        // and batchsize is 0 when fbH.size < nbatches.
        var batchsize = fbH.size / nbatches
        logger.info("batchsize : $batchsize")


        // Array.clone copies only the outer array, so each row of a Tmp array is the same
        // DoubleArray object as the matching live row.
        relationTmp = relationVec.clone()
        entityTmp = entityVec.clone()

        relationTransTmp = relationTransVec.clone()
        entityTransTmp = entityTransVec.clone()

        // Four reusable buffers of length m: slots 0 and 1 hold the true triple's projections,
        // slots 2 and 3 the corrupted triple's.
        val tmpValue = Array(4) { DoubleArray(m) }

        for (t in 0 until nepoch) {
            res = 0.0
            for (ii in 0 until nbatches) {
                for (k in 0 until batchsize) {
                    // i picks a training triple with fbH as head, fbL as tail and fbR as relation;
                    // j picks a candidate replacement entity.
                    val i: Int = randMax(fbH.size)
                    var j = randMax(entityNum)
                    // Chance out of 1000 of corrupting the tail. With rightMean 3 and leftMean 1
                    // for the relation, pr is 750, so the tail is replaced when randMax(1000)
                    // falls below 750; method 0 fixes pr at 500.
                    var pr: Double = 1000 * rightMean[fbR[i]]!! / (rightMean[fbR[i]]!! + leftMean[fbR[i]]!!)
                    if (method == 0) {
                        pr = 500.0;
                    }
                    if (randMax(1000) < pr) {
                        // ok is keyed as (head, relation, tail); j is redrawn until the corrupted
                        // triple is absent from it.
                        while (ok.contains(Triple(fbH[i], fbR[i], j))) {
                            j = randMax(entityNum)
                        }
                        trainKb(fbH[i], fbL[i], fbR[i], fbH[i], j, fbR[i], tmpValue)
                    } else {
                        while (ok.contains(Triple(j, fbR[i], fbL[i]))) {
                            j = randMax(entityNum)
                        }
                        trainKb(fbH[i], fbL[i], fbR[i], j, fbL[i], fbR[i], tmpValue);
                    }
                    norm(fbH[i], fbL[i], fbR[i], j)
                }
                // Publishes the working copies at the end of each batch.
                relationVec = relationTmp.clone()
                entityVec = entityTmp.clone()
                relationTransVec = relationTransTmp.clone()
                entityTransVec = entityTransTmp.clone()
            }
            // res is the summed margin violation over the epoch.
            logger.info("epoch:" + t + ' ' + res)
        }
    }

    /**
     * One subgradient step on the L1 distance for a single triple. For each slot, the sign of tmp2
     * − tmp1 − r picks plus or minus rate, scaled by belta: −1 for the true triple and +1 for the
     * corrupted one. For example, belta −1 with tmp2 − tmp1 − r = 0.2 gives x = −rate, so the
     * relation and head slots grow by rate and the tail slot shrinks. sum collects the part that
     * flows through the projection scalar.
     */
    private fun gradient(
        e1_a: Int,
        e2_a: Int,
        rel_a: Int,
        belta: Int,
        same: Int,
        tmp1: DoubleArray,
        tmp2: DoubleArray,
        e1_d: Double,
        e2_d: Double
    ) {
        var sum = 0.0
        for (ii in 0 until m) {
            var x = tmp2[ii] - tmp1[ii] - relationVec[rel_a][ii];
            x = if (x > 0) belta * rate else -belta * rate
            sum += x * relationTransVec[rel_a][ii]
            relationTransTmp[rel_a][ii] -= same * x * e1_d
            relationTransTmp[rel_a][ii] += same * x * e2_d
            relationTmp[rel_a][ii] -= same * x
            if (ii < n) {
                entityTmp[e1_a][ii] -= same * x
                entityTmp[e2_a][ii] += same * x
            }
        }
        sum *= same.toDouble()
        // Entities have only n slots, so the projection-scalar term reaches their vectors and
        // projection vectors through sum here rather than slot by slot.
        for (ii in 0 until n) {
            entityTmp[e1_a][ii] -= sum * entityTransVec[e1_a][ii]
            entityTransTmp[e1_a][ii] -= sum * entityVec[e1_a][ii]
            entityTmp[e2_a][ii] += sum * entityTransVec[e2_a][ii]
            entityTransTmp[e2_a][ii] += sum * entityVec[e2_a][ii]
        }
    }

    /**
     * Margin ranking: when the true triple's distance plus margin exceeds the corrupted triple's,
     * adds the violation to res and steps both triples. For example, margin 1 with distances 2.5
     * and 3.0 adds 0.5, while 2.5 and 4.0 change nothing.
     */
    private fun trainKb(
        e1_a: Int,
        e2_a: Int,
        rel_a: Int,
        e1_b: Int,
        e2_b: Int,
        rel_b: Int,
        tmp: Array<DoubleArray>
    ) {
        var sum1 = calcSum(e1_a, e2_a, rel_a, tmp[0], tmp[1])
        val sum2 = calcSum(e1_b, e2_b, rel_b, tmp[2], tmp[3])
        if (sum1.first + margin > sum2.first) {
            res += margin + sum1.first - sum2.first
            gradient(e1_a, e2_a, rel_a, -1, 1, tmp[0], tmp[1], sum1.second, sum1.third)
            gradient(e1_b, e2_b, rel_b, 1, 1, tmp[2], tmp[3], sum2.second, sum2.third)
        }
    }

    internal fun sqr(x: Double): Double {
        return x * x
    }

    /**
     * Writes eight objects in the order loadVectors reads them; m and n are not stored, so the
     * dimensions come only from the array lengths.
     */
    override fun saveVectors(fileName: String) {
        val oos = ObjectOutputStream(FileOutputStream(fileName))
        oos.use {
            oos.writeObject(entityVec)
            oos.writeObject(relationVec)
            oos.writeObject(entityTransVec)
            oos.writeObject(relationTransVec)
            oos.writeObject(id2entity)
            oos.writeObject(id2relation)
            oos.writeObject(entity2id)
            oos.writeObject(relation2id)
        }
    }

    /**
     * Deserialisation filter: arrays are unwrapped to their element type, and only primitives and
     * classes in java.lang or java.util are allowed. Checks that carry no class, such as depth or
     * reference limits, return UNDECIDED.
     */
    private fun acceptModelClass(info: ObjectInputFilter.FilterInfo): ObjectInputFilter.Status {
        var c: Class<*> = info.serialClass() ?: return ObjectInputFilter.Status.UNDECIDED
        while (c.isArray) {
            c = c.componentType
        }
        return if (c.isPrimitive || c.packageName == "java.lang" || c.packageName == "java.util") {
            ObjectInputFilter.Status.ALLOWED
        } else {
            ObjectInputFilter.Status.REJECTED
        }
    }

    override fun loadVectors(fileName: String) {
        val ois = ObjectInputStream(FileInputStream(fileName))
        ois.use {
            // The filter is set before the first readObject, since ObjectInputStream refuses a
            // filter once reading has started.
            ois.setObjectInputFilter(ObjectInputFilter { acceptModelClass(it) })
            var x = ois.readObject()
            // Each object is taken only if it has the expected shape; otherwise the field keeps
            // its previous value and reading continues with the next object.
            if (x is Array<*>) {
                entityVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                relationVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                entityTransVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is Array<*>) {
                relationTransVec = x as Array<DoubleArray>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                id2entity = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                id2relation = x as MutableMap<Int, String>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                entity2id = x as MutableMap<String, Int>
            }
            x = ois.readObject()
            if (x is MutableMap<*, *>) {
                relation2id = x as MutableMap<String, Int>
            }
        }
    }

}
