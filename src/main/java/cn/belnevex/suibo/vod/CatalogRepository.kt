package cn.belnevex.suibo.vod

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Year
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class CatalogRepository(
    private val context: Context,
    private val sourceTransport: ((String, Long, Int, Int) -> String?)? = null
) {
    private val boardUpdates = BoardUpdateHistory(context)
    private val cacheLock = Any()
    private val cache = object : LinkedHashMap<String, Entry>() {}
    private val categoryCache = ConcurrentHashMap<String, CategoryEntry>()

    private fun sourceFetch(
        address: String,
        end: Long,
        sourceRequest: Boolean,
        ioTimeoutMs: Int = 8_000,
        connectTimeoutMs: Int = 3_000,
        initialReadTimeoutMs: Int? = null
    ): String {
        sourceTransport?.invoke(address, end, if (sourceRequest) connectTimeoutMs else 8_000, initialReadTimeoutMs ?: ioTimeoutMs)
            ?.let { return it }
        return fetch(address, end, sourceRequest, ioTimeoutMs, connectTimeoutMs, initialReadTimeoutMs)
    }

    fun invalidate() {
        synchronized(cacheLock) { cache.clear() }
    }

    private fun parseLines(from: String, urls: String, title: String): List<PlayLine> = parseLinesStatic(from, urls, title)

    suspend fun search(query: String, sources: List<MediaSource>): FeedResult = searchUpdates(query, sources).last().result

    fun searchUpdates(query: String, sources: List<MediaSource>): Flow<FeedProgress> = channelFlow {
        val list = orderedSources(sources)
        if (list.isEmpty()) {
            send(FeedProgress(FeedResult(emptyList()), 0, 0))
            return@channelFlow
        }
        fanOut(list, { source, end ->
            val started = System.nanoTime()
            try {
                val items = parseList(sourceFetch(buildQuery(source.url, query), end, true), source, query)
                recordSuccess(source, System.nanoTime() - started)
                items to emptyList<String>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordFailure(source)
                emptyList<VideoItem>() to listOf("${source.name}: ${e.message}")
            }
        }) { results, done, total ->
            val items = results.flatMap { it.first }.sortedBy { exactRank(it.title, query) }
            send(FeedProgress(FeedResult(items, results.flatMap { it.second }), done, total))
        }
    }

    suspend fun searchSource(
        query: String,
        source: MediaSource,
        budgetMs: Long = SOURCE_BUDGET_MS,
        connectMs: Int = 3_000
    ): List<VideoItem> = withContext(Dispatchers.IO) {
        cached("search-source:${signature(listOf(source))}:$query:$connectMs:$budgetMs") {
            val started = System.nanoTime()
            val end = started + budgetMs * 1_000_000L
            try {
                parseList(sourceFetch(buildQuery(source.url, query), end, true, connectTimeoutMs = connectMs), source, query)
                    .also { recordSuccess(source, System.nanoTime() - started) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordFailure(source)
                throw e
            }
        }
    }

    suspend fun detail(item: VideoItem): VideoDetail = withContext(Dispatchers.IO) {
        val value = json(sourceFetch(buildDetail(item.sourceUrl, item.id), deadline(), true))
            .optJSONArray("list")?.optJSONObject(0)
        VideoDetail(
            item,
            if (value == null) emptyList()
            else parseLines(value.optString("vod_play_from"), value.optString("vod_play_url"), item.title)
        )
    }

    /** The detail of programme [id] on [source], with its play lines; no lines when the source lacks it. */
    suspend fun detail(source: MediaSource, id: String): VideoDetail = withContext(Dispatchers.IO) {
        val value = json(sourceFetch(buildDetail(source.url, id), deadline(), true)).optJSONArray("list")?.optJSONObject(0)
        val found = value?.takeUnless { adult(it) }
        val item = if (found == null) VideoItem(source.id, source.name, source.url, id, "")
        else item(found, source, id, found.optString("vod_name").trim())
        VideoDetail(item, if (found == null) emptyList() else parseLines(found.optString("vod_play_from"), found.optString("vod_play_url"), item.title))
    }

    fun freshPlaybackDetails(target: VideoItem, sources: List<MediaSource>): Flow<VideoDetail> = channelFlow {
        val semaphore = Semaphore(MAX_IN_FLIGHT_SOURCES)
        val ordered = orderedSources(sources)
        val rounds = (ordered.size + MAX_IN_FLIGHT_SOURCES - 1) / MAX_IN_FLIGHT_SOURCES
        val end = 40_000_000_000L + System.nanoTime()

        // Returns true when the failure was a socket timeout or socket error, so a slower retry may help.
        suspend fun fetchProvider(source: MediaSource, slow: Boolean): Boolean {
            semaphore.acquire()
            try {
                coroutineContext.ensureActive()
                if (System.nanoTime() >= end) return false
                val timeoutMs = if (slow) 8_000 else min(18_000, 39_000 / rounds.coerceAtLeast(1))
                val requestEnd = min(end, System.nanoTime() + timeoutMs * 1_000_000L)
                val started = System.nanoTime()

                fun request(url: String) = sourceFetch(url, requestEnd, true, timeoutMs, if (slow) 6_000 else 3_000)

                try {
                    val query = playbackQuery(ProgrammeIdentity.playbackTitle(target))
                    val results = json(request(buildQuery(source.url, query))).optJSONArray("list")
                    var found = false
                    if (results != null) {
                        for (index in 0 until results.length()) {
                            coroutineContext.ensureActive()
                            val value = results.optJSONObject(index) ?: continue
                            val candidate = item(value, source, value.optString("vod_id"), value.optString("vod_name").trim())
                            if (candidate.id.isBlank() || adult(value) || !ProgrammeIdentity.same(candidate, target)) continue
                            val lines = parseLines(value.optString("vod_play_from"), value.optString("vod_play_url"), candidate.title)
                            val detail = if (lines.isNotEmpty()) {
                                VideoDetail(candidate, lines)
                            } else {
                                val array = json(request(buildDetail(source.url, candidate.id))).optJSONArray("list")
                                (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
                                    .singleOrNull { it.optString("vod_id") == candidate.id }
                                    ?.takeUnless { adult(it) }
                                    ?.let { match ->
                                        val fresh = item(match, source, candidate.id, match.optString("vod_name").trim())
                                        if (ProgrammeIdentity.same(fresh, target)) {
                                            VideoDetail(
                                                fresh,
                                                parseLines(match.optString("vod_play_from"), match.optString("vod_play_url"), fresh.title)
                                            )
                                        } else {
                                            null
                                        }
                                    }
                            }
                            if (detail == null || detail.lines.isEmpty()) continue
                            send(detail)
                            found = true
                        }
                    }
                    if (!found && normalizeUrl(source.url) == normalizeUrl(target.sourceUrl)) {
                        val array = json(request(buildDetail(source.url, target.id))).optJSONArray("list")
                        val match = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
                            .singleOrNull { it.optString("vod_id") == target.id }
                        if (match != null && !adult(match)) {
                            val fresh = item(match, source, target.id, match.optString("vod_name").trim())
                            val lines = parseLines(match.optString("vod_play_from"), match.optString("vod_play_url"), fresh.title)
                            if (ProgrammeIdentity.same(fresh, target) && lines.isNotEmpty()) {
                                send(VideoDetail(fresh, lines))
                            }
                        }
                    }
                    recordSuccess(source, System.nanoTime() - started)
                    return false
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    recordFailure(source)
                    return e is SocketTimeoutException || e is SocketException
                }
            } finally {
                semaphore.release()
            }
        }

        for (source in ordered) {
            launch(Dispatchers.IO) {
                if (fetchProvider(source, false)) fetchProvider(source, true)
            }
        }
    }

    suspend fun recommend(kind: String): FeedResult = withContext(Dispatchers.IO) {
        cached("recommend:$kind") {
            val url = "https://movie.douban.com/j/search_subjects?type=${if (kind == "new") "movie" else "tv"}&tag=" +
                URLEncoder.encode("热门", "UTF-8") + "&page_limit=30&page_start=0"
            FeedResult(parseDouban(sourceFetch(url, deadline(), false), kind))
        }
    }

    suspend fun yearCollection(year: Int, start: Int = 0): FeedResult = withContext(Dispatchers.IO) {
        // 该集合固定为电视剧 + 中国大陆。
        validateYearCollectionRequest(year, start)
        cached("year-collection:$year:$start") {
            parseYearCollection(sourceFetch(buildYearCollectionUrl(year, start), deadline(), false), year)
        }
    }

    suspend fun variety(sources: List<MediaSource>, region: String = "domestic"): FeedResult =
        varietyUpdates(sources, region).last().result

    fun varietyUpdates(sources: List<MediaSource>, region: String = "domestic"): Flow<FeedProgress> = channelFlow {
        val list = orderedSources(sources)
        if (list.isEmpty()) {
            send(FeedProgress(FeedResult(emptyList()), 0, 0))
            return@channelFlow
        }
        fanOut(list, { source, end ->
            val started = System.nanoTime()
            val load = cachedCategories(source, region, end)
            val failures = ArrayList<String>()
            load.failure?.let { failures += "${source.name}: ${it.message}" }
            val items = ArrayList<VideoItem>()
            for ((id, _) in load.classes) {
                try {
                    items += parseVariety(sourceFetch(categoryUrl(source.url, id, 1), end, true), source)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures += "${source.name}: ${e.message}"
                    break
                }
            }
            if (failures.isEmpty()) recordSuccess(source, System.nanoTime() - started) else recordFailure(source)
            items to failures
        }) { results, done, total ->
            val items = results.flatMap { it.first }
                .filter { it.region == region }
                .sortedWith(compareBy<VideoItem> { bucket(it) }.thenByDescending { it.updatedAt })
            send(FeedProgress(FeedResult(items, results.flatMap { it.second }), done, total))
        }
    }

    private suspend fun ProducerScope<FeedProgress>.fanOut(
        sources: List<MediaSource>,
        work: suspend (MediaSource, Long) -> Pair<List<VideoItem>, List<String>>,
        emit: suspend (List<Pair<List<VideoItem>, List<String>>>, Int, Int) -> Unit
    ) {
        val results = arrayOfNulls<Pair<List<VideoItem>, List<String>>>(sources.size)
        val budgetMs = min(SOURCE_BUDGET_MS, 19_500L / ((sources.size + MAX_IN_FLIGHT_SOURCES - 1) / MAX_IN_FLIGHT_SOURCES).coerceAtLeast(1))
        val semaphore = Semaphore(MAX_IN_FLIGHT_SOURCES)
        val mutex = Mutex()
        val end = deadline()
        var completed = 0
        coroutineScope {
            sources.forEachIndexed { index, source ->
                launch(Dispatchers.IO) {
                    val result = semaphore.withPermit {
                        if (System.nanoTime() >= end) emptyList<VideoItem>() to listOf(source.name)
                        else work(source, min(end, System.nanoTime() + budgetMs * 1_000_000L))
                    }
                    mutex.withLock {
                        results[index] = result
                        completed++
                        emit(results.filterNotNull(), completed, sources.size)
                    }
                }
            }
        }
    }

    fun prioritizedSources(sources: List<MediaSource>): List<MediaSource> = orderedSources(sources)

    // Enabled HTTP sources, one per URL, recently failing ones last, at most MAX_SOURCES.
    private fun orderedSources(sources: List<MediaSource>): List<MediaSource> =
        sources.filter { it.enabled && isHttp(it.url) }
            .distinctBy { normalizeUrl(it.url) }
            .sortedWith(compareBy<MediaSource> { source ->
                sourceStats[normalizeUrl(source.url)]?.let { stats ->
                    if (stats.lastFailureNanos > 0L && System.nanoTime() - stats.lastFailureNanos < RECENT_FAILURE_NS) 1 else 0
                } ?: 0
            }.thenBy { sourceStats[normalizeUrl(it.url)]?.ewmaNanos ?: BASELINE_NANOS })
            .take(MAX_SOURCES)

    internal fun recordSuccess(source: MediaSource, elapsed: Long) {
        sourceStats.compute(normalizeUrl(source.url)) { _, old ->
            val stats = old ?: SourceStats()
            SourceStats(
                if (stats.ewmaNanos != 0L) (stats.ewmaNanos * 0.7 + elapsed * 0.3).toLong() else elapsed,
                0,
                0L
            )
        }
    }

    internal fun recordFailure(source: MediaSource) {
        sourceStats.compute(normalizeUrl(source.url)) { _, old ->
            val stats = old ?: SourceStats()
            SourceStats(stats.ewmaNanos.takeIf { it > 0L } ?: BASELINE_NANOS, stats.failures + 1, System.nanoTime())
        }
    }

    private fun cachedCategories(source: MediaSource, region: String, end: Long): CategoryLoad {
        val key = normalizeUrl(source.url) + "|" + region
        val now = System.currentTimeMillis()
        categoryCache[key]?.takeIf { now - it.at < CATEGORY_CACHE_MS }?.let { return CategoryLoad(it.classes, null) }
        return try {
            val classes = categories(sourceFetch(listUrl(source.url), end, true))
            if (classes.isNotEmpty()) categoryCache[key] = CategoryEntry(now, classes)
            CategoryLoad(classes, null)
        } catch (e: Exception) {
            CategoryLoad(emptyList(), e)
        }
    }

    private fun parseList(text: String, source: MediaSource, query: String): List<VideoItem> {
        val list = json(text).optJSONArray("list") ?: return emptyList()
        return (0 until list.length()).mapNotNull { index ->
            val value = list.optJSONObject(index) ?: return@mapNotNull null
            val id = value.optString("vod_id").trim()
            val title = value.optString("vod_name").trim()
            if (id.isEmpty() || title.isEmpty() || adult(value) || !relevant(title, query)) return@mapNotNull null
            val line = parseLines(value.optString("vod_play_from"), value.optString("vod_play_url"), title)
                .maxByOrNull { it.episodes.size }
            if (CatalogRules.shouldExcludeSingleEpisode(
                    title,
                    value.optString("type_name"),
                    value.optString("vod_remarks"),
                    line?.episodes?.size ?: 0,
                    line?.episodes?.map { it.name } ?: emptyList()
                )
            ) {
                null
            } else {
                item(value, source, id, title)
            }
        }
    }

    private fun parseVariety(text: String, source: MediaSource): List<VideoItem> {
        val list = json(text).optJSONArray("list") ?: return emptyList()
        return (0 until list.length()).mapNotNull { index ->
            val value = list.optJSONObject(index) ?: return@mapNotNull null
            val typeName = value.optString("type_name")
            val title = value.optString("").trim()
            if (title.isEmpty() || adult(value)) return@mapNotNull null
            if (!typeName.contains("") || Regex("").containsMatchIn(typeName)) return@mapNotNull null
            val region = CatalogRules.varietyRegion(value.optString(""), typeName) ?: return@mapNotNull null
            val base = item(value, source, value.optString(""), title)
            val romance = CatalogRules.isRomance(title, value.optString("vod_class") + " " + value.optString(""))
            base.copy(updatedAt = parseTime(value.opt("")), romance = romance, region = region)
        }
    }

    private fun parseDouban(text: String, kind: String): List<VideoItem> {
        val subjects = json(text).optJSONArray("subjects")
        return (0 until (subjects?.length() ?: 0)).mapNotNull { index ->
            val value = json(text).optJSONArray("subjects")?.optJSONObject(index) ?: return@mapNotNull null
            VideoItem(
                "douban",
                "Douban",
                "https://movie.douban.com",
                value.optString(""),
                value.optString("title"),
                value.optString("cover"),
                if (kind == "tv-new") "" else if (kind == "new") "movie" else kind,
                value.optString("year"),
                heat = if (setOf("new", "tv-new").contains(kind)) 0.0 else 1.0 - index.toDouble() / 30,
                freshness = if (setOf("new", "tv-new").contains(kind)) 1.0 - index.toDouble() / 30 else 0.0
            )
        }
    }

    private fun item(v: JSONObject, s: MediaSource, id: String, title: String): VideoItem = VideoItem(
        s.id,
        s.name,
        s.url,
        id,
        title,
        v.optString("vod_pic"),
        v.optString("type_name"),
        v.optString("vod_year"),
        v.optString("vod_area"),
        v.optString("vod_remarks"),
        v.optString("vod_content"),
        parseTime(v.opt("vod_time")),
        heat = BoardRanking.parseHeat(v)
    )

    private fun adult(v: JSONObject): Boolean = CatalogRules.isAdult(
        v.optString("type_name") + " " + v.optString("vod_class") + " " + v.optString("") + " " + v.optString("")
    )

    private fun categories(text: String): List<Pair<String, String>> {
        val list = json(text).optJSONArray("class") ?: return emptyList()
        return (0 until list.length()).mapNotNull { index ->
            val value = list.optJSONObject(index) ?: return@mapNotNull null
            value.opt("type_id")?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { it to value.optString("type_name") }
        }
    }

    // Epoch seconds are scaled to milliseconds; times without an offset are read as UTC+8. Future times count as missing.
    private fun parseTime(value: Any?): Long {
        val text = value?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return 0L
        val millis = try {
            if (Regex("\\d+").matches(text)) {
                text.toLong().let { if (it < 1_000_000_000_000L) it * 1000 else it }
            } else {
                val normalized = Regex("(?<=\\d)\\s+(?=\\d{1,2}:)").replace(text, "T")
                (if (Regex("(?:z|[+-]\\d{2}:?\\d{2})$", RegexOption.IGNORE_CASE).containsMatchIn(normalized)) OffsetDateTime.parse(normalized).toInstant()
                else LocalDateTime.parse(normalized).toInstant(ZoneOffset.ofHours(8))).toEpochMilli()
            }
        } catch (e: Exception) {
            0L
        }
        return millis.takeIf { it > 0L && it <= System.currentTimeMillis() + 300_000 } ?: 0L
    }

    private fun relevant(title: String, query: String): Boolean {
        val normalTitle = CatalogRules.normalizeTitle(title)
        val normalQuery = CatalogRules.normalizeTitle(query)
        return ProgrammeIdentity.titleKey(title) == ProgrammeIdentity.titleKey(query) ||
            normalTitle.contains(normalQuery) ||
            Regex("\\s+").split(query.trim()).all { normalTitle.contains(CatalogRules.normalizeTitle(it)) }
    }

    private fun exactRank(title: String, query: String): Int =
        if (ProgrammeIdentity.titleKey(title) == ProgrammeIdentity.titleKey(query)) 0 else 1

    private fun bucket(item: VideoItem): Int {
        val year = item.year.toIntOrNull() ?: 0
        return when {
            item.romance && year >= Year.now().value - 1 -> 0
            item.romance -> 1
            else -> 2
        }
    }

    private fun signature(values: List<MediaSource>): String = values.joinToString(";") { it.id + "|" + it.url }

    private fun json(text: String): JSONObject {
        if (text.trimStart().startsWith("<")) throw IllegalArgumentException("")
        return JSONObject(text)
    }

    // Incomplete feed results (empty or with failures) are returned but not cached.
    private suspend fun <T> cached(key: String, producer: suspend () -> T): T {
        synchronized(cacheLock) {
            cache[key]?.takeIf { System.currentTimeMillis() - it.at < CACHE_MS }?.let {
                @Suppress("UNCHECKED_CAST")
                return it.value as T
            }
        }
        val value = producer()
        if (value is FeedResult && (value.items.isEmpty() || value.failures.isNotEmpty())) return value
        synchronized(cacheLock) {
            cache[key] = Entry(System.currentTimeMillis(), value as Any)
        }
        return value
    }

    private fun normalizeUrl(url: String): String = url.trim().trimEnd('/')

    private data class CategoryEntry(val at: Long, val classes: List<Pair<String, String>>)

    private data class CategoryLoad(val classes: List<Pair<String, String>>, val failure: Exception?)

    companion object {
        private const val BASELINE_NANOS = 1_500_000_000L
        private const val CACHE_MS = 600_000L
        private const val CATEGORY_CACHE_MS = 21_600_000L
        private const val MAX_BODY = 2_097_152
        private const val MAX_IN_FLIGHT_SOURCES = 4
        private const val MAX_SOURCES = 24
        private const val RECENT_FAILURE_NS = 120_000_000_000L
        private const val SOURCE_BUDGET_MS = 6_000L
        private const val TIMEOUT_MS = 20_000L

        private val sourceStats = ConcurrentHashMap<String, SourceStats>()

        private fun deadline(): Long = System.nanoTime() + TIMEOUT_MS * 1_000_000L

        private fun isHttp(value: String): Boolean =
            value.startsWith("http://", true) || value.startsWith("https://", true)

        private fun append(base: String, params: String): String =
            base + (if (base.contains('?')) '&' else '?') + params

        fun buildQuery(base: String, q: String): String =
            append(base, "ac=detail&wd=" + URLEncoder.encode(q, "UTF-8"))

        fun buildDetail(base: String, id: String): String =
            append(base, "ac=detail&ids=" + URLEncoder.encode(id, "UTF-8"))

        // Drops a trailing season marker; keeps the full title if too little would remain.
        fun playbackQuery(title: String): String {
            val text = Normalizer.normalize(title, Normalizer.Form.NFKC).trim()
            val withoutSeason = Regex("(?:\u7b2c)?[0-9\u96f6\u4e00\u4e8c\u4e24\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341]{1,3}\u5b63.*$")
                .replace(text, "")
            return Regex("").replace(withoutSeason, "").trim().takeIf { it.length >= 2 } ?: text
        }

        fun buildYearCollectionUrl(year: Int, start: Int): String {
            validateYearCollectionRequest(year, start)
            return "https://movie.douban.com/j/new_search_subjects?sort=U&range=0,10&tags=" +
                URLEncoder.encode("\u7535\u89c6\u5267,\u4e2d\u56fd\u5927\u9646", "UTF-8") + "&start=" + start +
                "&year_range=" + URLEncoder.encode("$year,$year", "UTF-8")
        }

        private fun listUrl(base: String): String = append(base, "ac=list")

        private fun categoryUrl(base: String, id: String, page: Int): String =
            append(base, "ac=detail&t=" + URLEncoder.encode(id, "UTF-8") + "&pg=" + page)

        fun parseLinesForTest(from: String, urls: String, title: String = ""): List<PlayLine> =
            parseLinesStatic(from, urls, title)

        fun parseYearCollectionForTest(text: String, year: Int): FeedResult {
            validateYearCollectionRequest(year, 0)
            return parseYearCollection(text, year)
        }

        fun fetch(address: String): String = fetch(address, Long.MAX_VALUE, false)

        private fun fetch(
            address: String,
            end: Long,
            sourceRequest: Boolean,
            ioTimeoutMs: Int = 8_000,
            connectTimeoutMs: Int = 3_000,
            initialReadTimeoutMs: Int? = null
        ): String {
            require(isHttp(address)) { "" }
            check(end == Long.MAX_VALUE || System.nanoTime() < end) { "" }
            val connection = URL(address).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            val remainingMs = (if (end == Long.MAX_VALUE) 8_000L
            else ((end - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)).toInt()
            connection.connectTimeout = min(if (sourceRequest) connectTimeoutMs else 8_000, remainingMs)
            connection.readTimeout = min(initialReadTimeoutMs ?: connection.connectTimeout, remainingMs)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/122 Safari/537.36")
            connection.setRequestProperty("Referer", "https://movie.douban.com/")
            try {
                connection.connect()
                if (end != Long.MAX_VALUE) {
                    connection.readTimeout = min(ioTimeoutMs.toLong(), ((end - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)).toInt()
                }
                val code = connection.responseCode
                check(code in 200..299) { "HTTP ${connection.responseCode}" }
                return connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        check(end == Long.MAX_VALUE || System.nanoTime() < end) { "" }
                        if (end != Long.MAX_VALUE) {
                            connection.readTimeout = min(ioTimeoutMs.toLong(), ((end - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)).toInt()
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        check(output.size() + read <= MAX_BODY) { "" }
                        output.write(buffer, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            } finally {
                connection.disconnect()
            }
        }

        private fun parseLinesStatic(from: String, urls: String, title: String): List<PlayLine> {
            val names = from.split("\$\$\$")
            val label = CatalogRules.platformLabel(title)
            return urls.split("\$\$\$").mapIndexedNotNull { index, group ->
                val episodes = group.split('#').mapNotNull { part ->
                    val cut = part.indexOf('$')
                    if (cut < 1) return@mapNotNull null
                    Episode(part.substring(0, cut).trim(), part.substring(cut + 1).trim())
                        .takeIf { CatalogRules.isPlayable(it.url) }
                }
                if (episodes.isEmpty()) {
                    null
                } else {
                    PlayLine(names.getOrNull(index)?.trim()?.takeUnless { it.isBlank() } ?: ("" + (index + 1)), episodes)
                }
            }.sortedWith(compareByDescending<PlayLine> { it.name == label }.thenByDescending { it.episodes.size })
        }

        private fun validateYearCollectionRequest(year: Int, start: Int) {
            require(year in 1900..Year.now().value + 1) { "\u5e74\u4efd\u8d85\u51fa\u652f\u6301\u8303\u56f4" }
            require(start in 0..1000 && start % 20 == 0) { "\u5206\u9875\u8d77\u59cb\u4f4d\u7f6e\u65e0\u6548" }
        }

        private fun parseCollectionTime(value: JSONObject): Long {
            val text = value.optString("updated_at").trim()
            return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrDefault(0L)
                .takeIf { it > 0L && it <= System.currentTimeMillis() } ?: 0L
        }

        private fun parseYearCollection(text: String, year: Int): FeedResult {
            val root = try {
                JSONObject(text)
            } catch (e: Exception) {
                return FeedResult(emptyList(), listOf("Douban: \u54cd\u5e94\u683c\u5f0f\u65e0\u6548"))
            }
            val data = root.optJSONArray("data") ?: return FeedResult(emptyList())
            val seen = HashSet<String>()
            val items = ArrayList<VideoItem>(min(data.length(), 20))
            for (index in 0 until data.length()) {
                if (items.size >= 20) break
                val value = data.optJSONObject(index) ?: continue
                val id = value.optString("id").trim()
                val title = value.optString("title").trim()
                val cover = value.optString("cover").trim()
                if (id.isBlank() || title.isBlank() || !isPosterUrl(cover)) continue
                val builder = StringBuilder()
                builder.append(title).append(' ')
                builder.append(value.optString("type")).append(' ')
                builder.append(value.optString("tag")).append(' ')
                value.optJSONArray("genres")?.let { genres ->
                    for (genre in 0 until genres.length()) builder.append(genres.optString(genre)).append(' ')
                }
                if (CatalogRules.isAdult(builder.toString()) || !seen.add(id)) continue
                val rate = value.opt("rate")?.toString()?.trim().orEmpty()
                val rating = runCatching { BigDecimal(rate) }.getOrNull()
                    ?.takeIf { it.signum() > 0 && it <= BigDecimal.TEN }
                    ?.stripTrailingZeros()
                    ?.toPlainString()
                    ?.let { it + "" }
                items += VideoItem(
                    "douban",
                    "Douban",
                    "https://movie.douban.com",
                    id,
                    title,
                    cover,
                    "",
                    year.toString(),
                    "",
                    rating ?: "",
                    updatedAt = parseCollectionTime(value),
                    heat = BoardRanking.parseHeat(value)
                )
            }
            return FeedResult(BoardRanking.rank(items))
        }

        private fun isPosterUrl(value: String): Boolean {
            try {
                val uri = URI(value)
                if (uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https")) {
                    val host = uri.host
                    if (host != null && host.isNotBlank() && uri.userInfo == null) return true
                }
            } catch (e: Exception) {
            }
            return false
        }
    }

    private data class Entry(val at: Long, val value: Any)

    private data class SourceStats(val ewmaNanos: Long = 0L, val failures: Int = 0, val lastFailureNanos: Long = 0L)
}
