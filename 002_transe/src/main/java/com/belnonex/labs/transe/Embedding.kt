/*
 * Abstract base for knowledge-graph embedding models. Construction reads the hyperparameters from
 * a properties stream, and subclasses then fill the id maps and the entity and relation vectors
 * through prepare and run. predict sends each query to a location-specific predictor and drops
 * results whose score is at or above a threshold. Nearest-neighbour and distance queries run over
 * the learned vectors, and the KD-trees behind them are built lazily on first use. Shared helpers
 * cover random initialisation, length capping of vectors and recording id triples into the
 * parallel lists fbH, fbR and fbL and the set ok.
 */
package com.belnonex.labs.transe

import java.io.FileInputStream
import java.io.InputStream
import java.util.Properties
import java.util.SplittableRandom
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import smile.clustering.KMeans
import smile.math.distance.EuclideanDistance
import smile.neighbor.KDTree
import smile.neighbor.Neighbor

/**
 * [prepare]で学習のための初期化を行い[run]を実行して各モデルの学習処理を呼び出す。
 *
 * @property id2entity Triple中の各エンティティの文字列とエンティティIDの対応マップ
 * @property id2relation Triple中の各関係文字列と関係IDの対応マップ
 * @property relationVec 学習で得られた関係のベクトル
 * @property entityVec 学習で得られたエンティティのベクトル
 * @property relation2id 関係文字列とIDとの対応マップ
 * @property entity2id エンティティ文字列とIDとの対応マップ
 * @property entities エンティティ文字列リスト
 * @property relations 関係文字列リスト
 */
abstract class Embedding private constructor(stream: InputStream) {
    private val logger = KotlinLogging.logger {}

    internal val l1Flag: Boolean
    /**
     * Read from property n; init precomputes nSqrt, nInvert and sixInvertNSqrt from it.
     */
    internal val n: Int
    internal val method: Int
    internal val rate: Double      //Learning rate
    internal val margin: Double
    internal val nbatches: Int
    internal val nepoch: Int
    var id2entity: MutableMap<Int, String> = LinkedHashMap<Int, String>()
    var id2relation: MutableMap<Int, String> = LinkedHashMap<Int, String>()

    var relationVec: Array<DoubleArray> = emptyArray<DoubleArray>()
    var entityVec: Array<DoubleArray> = emptyArray<DoubleArray>()
    internal var relationNum = 0
    internal var entityNum = 0

    var relation2id: MutableMap<String, Int> = LinkedHashMap<String, Int>()
    var entity2id: MutableMap<String, Int> = LinkedHashMap<String, Int>()

    internal val entity2num = mutableMapOf<Int, Int>()
    /**
     * Holds (e1, r, e2) id triples recorded by add. A repeated triple is kept once here but is
     * still appended again to the three lists.
     */
    internal val ok = mutableSetOf<Triple<Int, Int, Int>>()
    internal var res: Double = 0.0
    /**
     * fbH, fbR and fbL are parallel lists filled only by add, so index i across them gives the
     * first entity id, relation id and second entity id of the i-th recorded triple.
     */
    internal val fbH = mutableListOf<Int>()
    internal val fbL = mutableListOf<Int>()
    internal val fbR = mutableListOf<Int>()
    internal val nSqrt: Double
    internal val sixInvertNSqrt: Double
    internal val nInvert: Double
    /**
     * Seeded from the clock, so randMax draws differ between runs.
     */
    private val srandom = SplittableRandom(System.currentTimeMillis())
    var entities: List<String>? = null
    var relations: List<String>? = null
    internal val euc = EuclideanDistance()
    internal val initbatch = 10000

    /**
     * Loads params.properties from the system class path, so that resource must be present there.
     */
    constructor() : this(
        ClassLoader.getSystemResource("params.properties").openStream()
    )

    constructor(fileName: String) : this(FileInputStream(fileName))

    /**
     * Every key read below must be present and parse, or construction throws. The stream is closed
     * by use right after loading. For example, n=100 gives nSqrt=10, nInvert=0.01 and
     * sixInvertNSqrt=0.6.
     */
    init {
        val property = Properties()
        stream.use { property.load(it) }
        logger.debug(property.toString())
        this.rate = property.getProperty("rate").toDouble()
        this.method = property.getProperty("method").toInt()
        this.margin = property.getProperty("margin").toDouble()
        this.n = property.getProperty("n").toInt()
        this.nSqrt = sqrt(n.toDouble())
        this.nInvert = 1.0 / n.toDouble()
        this.sixInvertNSqrt = 6 / nSqrt
        this.l1Flag = property.getProperty("l1Flag").toBoolean()
        this.nbatches = property.getProperty("nbatches").toInt()
        this.nepoch = property.getProperty("nepoch").toInt()
    }

    /**
     * 学習用の初期化。
     */
    abstract fun prepare(
        entities: List<String>,
        relations: List<String>,
        triples: List<Triple<String, String, String>>
    ): Embedding

    abstract fun run()

    /**
     * クラスタリングによるエンティティ類別の結果を取得
     */
    fun getCluster(n: Int = 5): KMeans = KMeans.fit(entityVec, n)

    /**
     * Caches the relation tree so it is built at most once.
     */
    protected var relationTree0: KDTree<String>? = null

    //関係の二分木を作る
    open val relationTree: KDTree<String>
        get() {
            // Built from relationVec on first access only, so vectors changed after that are not
            // reflected in the tree.
            if (relationTree0 == null) {
                relationTree0 = KDTree(relationVec, relations?.toTypedArray())
            }
            return relationTree0!!
        }

    private var entityTree0: KDTree<String>? = null

    //エンティティの二分木を作る
    val entityTree: KDTree<String>
        get() {
            if (entityTree0 == null) {
                entityTree0 = KDTree(entityVec, entities?.toTypedArray())
            }
            return entityTree0!!
        }

    /**
     * Nearest Neighbour算出
     *
     * @param predictVec 予測したい変ベクトル(tail)
     * @param topn 返す結果の数
     */
    fun getNearestNeighbour(
        predictVec: DoubleArray,
        topn: Int = 5
    ): Array<Neighbor<DoubleArray, String>> {
        // Searches the lazily built entityTree, so it needs entityVec and entities populated
        // before the first call.
        return entityTree.knn(predictVec, topn).reversedArray()
    }
    /**
     * 与えたTripleをスコアリングする。
     *
     * @param head Tripleのhead
     * @param relation Tripleのrelation
     * @param tail Tripleのtail
     * @param location 領域の指定（head, relation, tail）
     * @param score しきい値。
     */
    fun predict(
        head: String,
        relation: String,
        tail: String,
        location: String,
        score: Double
    ): Map<String, Double> {
        // An unrecognised location yields an empty map rather than an error.
        return when (location) {
            "tail" -> predictTail(head, relation, score)
            "relation" -> predictRelation(head, tail, score)
            "head" -> predictHead(relation, tail, score)
            else -> emptyMap()
        }
    }

    /**
     * 頭のエンティティを予測する。
     *
     * @param relation リレーション
     * @param tail Tailエンティティ
     * @return 各頭のエンティティに対しスコア(距離)が高い順に結果を返す。
     */
    abstract fun predictHead0(relation: String, tail: String): Map<String, Double>
    /**
     * Tailエンティティを予測する。
     *
     * @param head Headエンティティ
     * @param relation プラスしたい関係
     * @param entities 候補となるエンティティ
     * @return 各結果のエンティティに対し距離が小さい順に結果を返す。
     */
    fun predictTail00(head: String, relation: String, entities: Set<String>): Map<String, Double> {
        // The head and the relation must be known names, or the !! lookups throw. Their vectors
        // are summed into the point that every candidate is measured against.
        val vecA = entityVec[entity2id[head]!!]
        val vecR = relationVec[relation2id[relation]!!]
        val vecC = arrayAdd(vecA, vecR)

        val ret = LinkedHashMap<String, Double>()
        // runBlocking returns only after every launched child finishes. The children write
        // concurrently on the Default pool, so each write to the shared LinkedHashMap is
        // synchronized and the insertion order is arbitrary.
        runBlocking {
            entities.forEach { e2 ->
                launch(Dispatchers.Default) {
                    val er = euc.d(vecC, entityVec[entity2id[e2]!!])
                    synchronized(ret) { ret[e2] = er }
                }
            }
        }
        // Sorting fixes the arbitrary insertion order into ascending distance, and toMap keeps it.
        // For example, {a=0.7, b=0.2} becomes {b=0.2, a=0.7}.
        return ret.toList().sortedBy { (_, v) -> v }.toMap()
    }

    /**
     * 末尾のエンティティを予測する。
     *
     * @param head Headエンティティ
     * @param relation リレーション
     * @return 各末尾のエンティティに対しスコア(距離)が高い順に結果を返す。
     */
    abstract fun predictTail0(head: String, relation: String): Map<String, Double>

    /**
     * nodeとの距離がscoreを超えるエンティティを距離の小さい順に返す。
     */
    fun getNeighbours(node: String, score: Double): Map<String, Double> {
        val ret = LinkedHashMap<String, Double>()
        val vecC = entityVec[entity2id[node]!!]

        // Each row index i is mapped back through id2entity, so every row of entityVec needs an
        // entry there. The comparison is strict, so with score 1.0 and distances 0, 0.5 and 1.5
        // only the entity at 1.5 is kept, and the node itself (distance 0) is never kept when
        // score is non-negative.
        runBlocking {
            entityVec.forEachIndexed { i, e2 ->
                launch(Dispatchers.Default) {
                    val er = euc.d(vecC, e2)
                    if (er > score) {
                        synchronized(ret) { ret[id2entity[i]!!] = er }
                    }
                }
            }
        }
        return ret.toList().sortedBy { (_, v) -> v }.toMap()
    }

    /**
     * (headとtail)の関係を予測する。
     *
     * @param head Headエンティティ
     * @param tail Tailエンティティ
     * @return 各関係に対しスコア(距離)が高い順に結果を返す。
     */
    abstract fun predictRelation0(head: String, tail: String): Map<String, Double>

    open fun predictTail(head: String, relation: String, score: Double): Map<String, Double> {
        val ret0 = predictTail0(head, relation)
        // The strict bound drops scores equal to the threshold, and Map.filter keeps the order
        // returned by predictTail0.
        val ret = ret0.filter { (_, v) -> v < score }
        return ret

    }

    open fun predictRelation(head: String, tail: String, score: Double): Map<String, Double> {
        val ret0 = predictRelation0(head, tail)
        // Same strict filtering as predictTail, applied to the subclass's relation scores.
        val ret = ret0.filter { (_, v) -> v < score }
        return ret
    }

    /**
     * predictHead0の結果をしきい値で絞り込んだ版。
     *
     * @return 各結果のエンティティに対しスコア(距離)が高い順に結果を返す。
     */
    open fun predictHead(relation: String, tail: String, score: Double): Map<String, Double> {
        val ret0 = predictHead0(relation, tail)
        // Same strict filtering, applied to the head candidates.
        val ret = ret0.filter { (_, v) -> v < score }
        return ret
    }

    abstract fun classify(head: String, relation: String, tail: String, score: Double): Boolean

    /**
     * The result has d1's length, so d2 must be at least as long as d1.
     */
    fun arrayAdd(d1: DoubleArray, d2: DoubleArray): DoubleArray {
        val ret = DoubleArray(d1.size)
        for (x in d1.indices) {
            ret[x] = d1[x] + d2[x]
        }
        return ret
    }

    /**
     * Same length rule as arrayAdd: the result has d1's length and d2 must cover it.
     */
    fun arraySub(d1: DoubleArray, d2: DoubleArray): DoubleArray {
        val ret = DoubleArray(d1.size)
        for (x in d1.indices) {
            ret[x] = d1[x] - d2[x]
        }
        return ret
    }

    /**
     * Uniform over [min, max) using the per-thread generator, which is safe to call from
     * coroutines.
     */
    protected fun rand(min: Double, max: Double) = min + (max - min) * ThreadLocalRandom.current().nextDouble()

    protected fun normal(x: Double, miu: Double, sigma: Double): Double {
        // Density of a normal distribution with mean miu and standard deviation sigma at x.
        return 1.0 / sqrt(2 * PI) / sigma * exp(-1 * (x - miu) * (x - miu) / (2 * sigma * sigma))
    }

    /**
     * Rejection sampling. A candidate x is drawn uniformly from [min, max) and accepted with
     * probability density(x)/density(miu), which gives a normal distribution truncated to the
     * range. For example, with miu=0 and sigma=1, x=1 is accepted about 61% of the time.
     */
    internal fun randn(miu: Double, sigma: Double, min: Double, max: Double): Double {
        var x = 0.0
        var y = 0.0
        var dScope = 0.0
        do {
            x = rand(min, max)
            y = normal(x, miu, sigma)
            dScope = rand(0.0, normal(miu, miu, sigma))
        } while (dScope > y)
        return x
    }

    protected fun vecLen(a: DoubleArray): Double {
        var ret = 0.0
        a.forEach { ret += (it * it) }
        return sqrt(ret)
    }

    internal open fun norm(a: DoubleArray) {
        val x = vecLen(a)
        // Works in place and only shrinks: a vector longer than 1 is scaled to unit length, while
        // shorter ones are left as they are. For example, [3,4] (length 5) becomes [0.6,0.8], but
        // [0.3,0.4] is unchanged.
        if (x > 1) {
            for (ii in 0..a.size - 1) {
                a[ii] = a[ii] / x
            }
        }
    }

    protected fun randMax(x: Int): Int {
        // Uniform in [0, x), so x must be positive.
        return srandom.nextInt(x)
    }

    /**
     * The parameter order is (e1, e2, r), but the stored triple is ordered (e1, r, e2).
     */
    protected fun add(e1: Int, e2: Int, r: Int) {
        fbH.add(e1)
        fbR.add(r)
        fbL.add(e2)
        ok.add(Triple(e1, r, e2))
    }

    abstract fun saveVectors(fileName: String)
    abstract fun loadVectors(fileName: String)
}
