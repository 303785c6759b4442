/*
 * Builds a list of live TV channels by downloading several M3U playlists, mapping their entries to
 * known channel ids, and merging the results with a bundled seed asset and on-disk caches. refresh
 * fetches every source in parallel, parses each body that arrived, and saves each non-empty result
 * to that source's file. If a source fails or parses to nothing, its last saved file is used
 * instead. cached reads the seed and the merged cache without any network access. Each playlist
 * line passes through keyFor, validUrl and badRelay; merge then groups rows by id, keeps up to
 * three URLs per channel and sorts the list.
 */
package cn.belnevex.suibo.live

import android.content.Context
import android.os.SystemClock
import androidx.core.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * When fetcher is non-null it replaces all HTTP access in fetch, so refresh can run on fixed text.
 */
class LiveCatalog(
    private val context: Context,
    private val fetcher: ((String) -> String)? = null
) {
    private val dir = File(context.filesDir, "live")
    private val cacheFile = File(dir, "live-tv-catalog.json")
    /**
     * Keys must match the SOURCES keys, because refresh looks them up with getValue, which throws
     * for a missing key.
     */
    private val sourceFiles = mapOf("collect" to File(dir,"live-tv-collect.json"), "free" to File(dir,"live-tv-free.json"), "best" to File(dir,"live-tv-best.json"), "cs" to File(dir,"live-tv-cs.json"))
    /**
     * After refresh, this is true only if at least one source produced a non-empty parse; it is
     * set before any fallback is taken.
     */
    var lastRefreshSuccessful = false
        private set

    /**
     * The seed is listed first, so for a duplicated id the seed row is rows.first() in merge and
     * supplies the name and group, except where the hunan or hebei rules pick another row.
     */
    fun cached(): List<LiveChannel> = merge(readAsset() + read(cacheFile))

    suspend fun refresh(): List<LiveChannel> = withContext(Dispatchers.IO) {
        // Each download is wrapped in runCatching inside its own async, so one failure becomes a
        // failed Result rather than cancelling the other downloads.
        val successful = coroutineScope { SOURCES.map { (key, url) -> async { key to runCatching { fetch(url) } } }.awaitAll().toMap() }
        // Stops here if the coroutine was cancelled while waiting, before any file is written.
        coroutineContext.ensureActive()
        var ok = 0
        // Sources are handled in SOURCES order; "free" uses the stricter parser. For example, if
        // collect parses 40 channels and free fails, then ok is 1 and fresh holds the 40 new rows
        // plus the saved free rows.
        val fresh = SOURCES.flatMap { (key, _) -> successful[key]?.getOrNull()?.let { text ->
            (if (key == "free") parseFreeTv(text) else parseCollect(text)).takeIf { it.isNotEmpty() }?.also { ok++; write(sourceFiles.getValue(key), it) }
        } ?: read(sourceFiles.getValue(key)) }
        lastRefreshSuccessful = ok > 0
        // With no successful source, no file is rewritten and the result is the same as cached().
        if (ok == 0) return@withContext cached()
        val verified = if (fresh.isEmpty()) cached() else emptyList()
        // The seed goes first so it leads each id group. The cache is only replaced by a non-empty
        // result, so an empty merge keeps the previous cache.
        val merged = merge(trustedSeed() + fresh + verified)
        if (merged.isNotEmpty()) write(cacheFile, merged)
        merged.ifEmpty { cached() }
    }

    /**
     * The deadline is computed once, on the first call, and passed down, so every redirect hop
     * shares one 12 s budget. Because redirectCount must be below 3, the first request plus two
     * redirects are allowed, and a third redirect fails.
     */
    private fun fetch(address: String, redirectCount: Int = 0, deadline: Long = SystemClock.elapsedRealtime() + TOTAL_TIMEOUT_MS): String {
        fetcher?.let { return it(address) }
        require(redirectCount < MAX_REDIRECTS)
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            // Each timeout is the time left until the deadline, clamped to at least 1 ms, because
            // a 0 timeout means no limit for HttpURLConnection.
            instanceFollowRedirects = false; connectTimeout = (deadline - SystemClock.elapsedRealtime()).coerceIn(1, TIMEOUT_MS.toLong()).toInt()
            readTimeout = (deadline - SystemClock.elapsedRealtime()).coerceIn(1, TOTAL_TIMEOUT_MS).toInt(); useCaches = false
            setRequestProperty("Cache-Control", "no-cache"); setRequestProperty("Accept", "application/vnd.apple.mpegurl, audio/mpegurl, text/plain")
        }
        try {
            connection.connect()
            if (connection.responseCode in 300..399) {
                // Location is resolved against the current address so relative redirects work; a
                // redirect without Location throws. The next hop must use https and the same host.
                val next = URI(address).resolve(URI(connection.getHeaderField("Location") ?: error("redirect")))
                require(next.scheme.equals("https", true) && next.host.equals(URI(address).host, true))
                return fetch(next.toString(), redirectCount + 1, deadline)
            }
            require(connection.responseCode == 200)
            // A content length of -1 (unknown) is accepted; the real size is bounded while
            // reading.
            require(connection.contentLengthLong <= MAX_BYTES || connection.contentLengthLong < 0)
            val content = connection.inputStream.use { stream ->
                stream.readBytesLimited(MAX_BYTES) {
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining <= 0) throw IllegalArgumentException("catalog timeout")
                    connection.readTimeout = remaining.coerceAtMost(TOTAL_TIMEOUT_MS).toInt()
                }
            }
            require(content.size <= MAX_BYTES)
            return String(content)
        } finally {
            // Runs after a recursive redirect call returns or throws, so each hop's connection is
            // closed.
            connection.disconnect()
        }
    }

    /**
     * Oversized, missing or unparsable files give an empty list. Contents pass through merge, so
     * saved entries are re-filtered with the current rules.
     */
    private fun read(file: File) = runCatching { if (file.isFile && file.length() <= MAX_BYTES) merge(parseJson(file.readText())) else emptyList() }.getOrDefault(emptyList())
    private fun readAsset() = runCatching { context.assets.open("live-tv-seed.json").use { merge(parseJson(String(it.readBytes()))) } }.getOrDefault(emptyList())
    private fun trustedSeed() = readAsset()
    /**
     * AtomicFile commits only in finishWrite; on an exception failWrite discards the partial write
     * and the error is rethrown, so the old file stays intact.
     */
    private fun write(file: File, channels: List<LiveChannel>) { dir.mkdirs(); AtomicFile(file).run { val stream = startWrite(); try { stream.write(JSONArray(channels.map { it.toJson() }).toString().toByteArray()); stream.flush(); finishWrite(stream) } catch (error: Exception) { failWrite(stream); throw error } } }

    companion object {
        private const val LOCAL_CHANNELS_ENABLED = false
        private val SOURCES = listOf(
            "collect" to "https://raw.githubusercontent.com/sample-user1/Collect-IPTV/refs/heads/main/best_sorted.m3u",
            "free" to "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8",
            "best" to "https://raw.githubusercontent.com/sample-user2/iptv-sources/main/cn_all.m3u8",
            "cs" to "https://raw.githubusercontent.com/sample-user3/IPTV-Sources/main/data/output/iptv_collection.m3u"
        )
        private const val TIMEOUT_MS = 12_000; private const val TOTAL_TIMEOUT_MS = 12_000L; private const val MAX_BYTES = 4 * 1024 * 1024; private const val MAX_REDIRECTS = 3
        /**
         * A title matches only when, after normalising, it is exactly the name followed by "卫视".
         * Two names map to dongfang, so those channels merge into one id.
         */
        private val aliases = listOf("湖南" to "hunan", "河北" to "hebei", "北京" to "beijing", "上海" to "dongfang", "东方" to "dongfang", "浙江" to "zhejiang", "江苏" to "jiangsu", "广东" to "guangdong", "深圳" to "shenzhen", "山东" to "shandong", "安徽" to "anhui", "江西" to "jiangxi", "河南" to "henan", "湖北" to "hubei", "辽宁" to "liaoning", "四川" to "sichuan", "贵州" to "guizhou", "云南" to "yunnan", "陕西" to "shaanxi", "山西" to "shanxi", "甘肃" to "gansu", "宁夏" to "ningxia", "青海" to "qinghai", "内蒙古" to "neimenggu", "广西" to "guangxi", "海南" to "hainan", "西藏" to "xizang", "新疆" to "xinjiang", "厦门" to "xiamen")
        /**
         * Only this group is rejected, so the three local-channel results of keyFor are later
         * dropped by parseM3u and merge.
         */
        private fun allowedGroup(group: String) = group != "地方台"
        private data class Quadruple(val title:String,val group:String,val tvgId:String?,val country:String)
        // 将频道标题映射为 (id, 名称, 分组)；不需要的频道返回 null。
        private fun keyFor(raw: String, tvg: String?): Triple<String, String, String>? {
            /**
             * Uppercasing makes the CCTV and quality-tag checks case-insensitive.
             */
            val title = raw.uppercase().replace("Ⓢ","").replace("Ⓖ","")
            /**
             * A title containing any of these words is rejected before any channel pattern is
             * tried.
             */
            if (listOf("EUROPE","欧洲","AMERICA","美洲","成人","PORN","XXX").any(title::contains)) return null
            if (title.matches(Regex("""^CCTV[-_\s]*5\s*\+.*$"""))) return Triple("cctv5plus", "CCTV-5+", "央视")
            if (title.matches(Regex("""^CCTV[-_\s]*4K.*$""", RegexOption.IGNORE_CASE))) return Triple("cctv4k", "CCTV-4K", "央视")
            /**
             * 1[0-7] is tried before [1-9], so "CCTV10" gives cctv10 rather than cctv1. "CCTV-13
             * 新闻" gives cctv13 and "CCTV1HD" gives cctv1. "CCTV-18" fails, because after the 1 the
             * lookahead sees a digit.
             */
            Regex("""^CCTV[-_\s]*(1[0-7]|[1-9])(?![0-9])(?:\s*[-_]?\s*(?:[\u4e00-\u9fff].*|ASIA|HD|FHD|UHD|1080P|720P|高清|超清|标清))?$""").find(title)?.let {
                val number = it.groupValues[1]
                return Triple("cctv$number", "CCTV-$number", "央视")
            }
            if ("CGTN" in title) return null
            /**
             * Strips hyphens, one trailing quality tag, and then all spaces; for example, "湖南卫视
             * HD" becomes "湖南卫视" and maps to hunan.
             */
            val key = title.replace("-", "").replace(Regex("""\s*(?:4K|1080P|720P|FHD|UHD|HD|高清|超清|标清)\s*$"""),"").replace(" ","")
            aliases.firstOrNull { key == it.first + "卫视" }?.let { return Triple(it.second, it.first + "卫视", "卫视") }
            /**
             * Local channels need both a matching tvg-id and a matching title.
             */
            if (tvg.equals("FZTV1.cn", true) && ("FZTV1" in key || "福州新闻综合" in title)) return Triple("fuzhou1","福州新闻综合","地方台")
            if (tvg.equals("FZTV3.cn", true) && ("FZTV3" in key || "福州生活" in title)) return Triple("fuzhou3","福州生活","地方台")
            if (tvg.equals("FZTVkids.cn", true) && ("FZTVKIDS" in key || "FZTV4" in key || "福州少儿" in title)) return Triple("fuzhou4","福州少儿","地方台")
            return null
        }
        /**
         * Keeps only valid, non-relay URLs and drops channels left with none. It then groups rows
         * by id and picks a lead row: for hunan, the first row with an mgtv.com URL; for hebei,
         * the first with an hebtv.com or hebyun.com URL; otherwise the first row. That row gives
         * the name and group, and its URLs go first among the candidates, followed by all rows'
         * URLs.
         */
        private fun merge(input: List<LiveChannel>) = input.asSequence().filter { allowedGroup(it.group) }.mapNotNull { channel -> channel.copy(urls = channel.urls.filter { validUrl(it) }.filterNot { badRelay(it, channel.id) }.distinct()).takeIf { it.urls.isNotEmpty() } }
            .groupBy { it.id }.map { (id, rows) -> LiveChannel(id, (rows.find { id == "hunan" && it.urls.any { url -> "mgtv.com" in url } } ?: rows.find { id == "hebei" && it.urls.any { url -> "hebtv.com" in url || "hebyun.com" in url } } ?: rows.first()).name, (rows.find { id == "hunan" && it.urls.any { u -> "mgtv.com" in u } } ?: rows.find { id == "hebei" && it.urls.any { u -> "hebtv.com" in u || "hebyun.com" in u } } ?: rows.first()).group, selectUrls((rows.find { id == "hunan" && it.urls.any { u -> "mgtv.com" in u } } ?: rows.find { id == "hebei" && it.urls.any { u -> "hebtv.com" in u || "hebyun.com" in u } } ?: rows.first()).urls + rows.flatMap { it.urls })) }.sort()
        /**
         * For example, [a/1, a/2, b/1, c/1] gives [a/1, b/1, c/1], while [a/1, a/2, b/1] gives
         * [a/1, b/1, a/2] through the second loop. URLs with no parsable host are only considered
         * by the second loop.
         */
        private fun selectUrls(input: List<String>): List<String> {
            // 按顺序最多选 3 条线路，优先选择不同 host 的线路。
            val urls = input.filter { validUrl(it) }.distinct(); if (urls.isEmpty()) return emptyList()
            val result = mutableListOf(urls.first()); val hosts = result.mapNotNullTo(mutableSetOf()) { url -> url.host() }
            for (url in urls.drop(1)) if (result.size < 3) url.host()?.let { host -> if (hosts.add(host)) result += url }
            for (url in urls) if (result.size < 3 && url !in result) result += url
            return result
        }

        private fun String.host() = runCatching { URI(this).host?.lowercase() }.getOrNull()
        /**
         * Sorts by group rank (央视, then 卫视, then others), then by the leading CCTV number, with 99
         * for non-CCTV ids, then by id. cctv5plus ranks as 5 and follows cctv5 by id.
         */
        private fun List<LiveChannel>.sort() = sortedWith(compareBy<LiveChannel> { when (it.group) { "央视" -> 0; "卫视" -> 1; else -> 2 } }.thenBy { if (it.id.startsWith("cctv")) it.id.removePrefix("cctv").takeWhile(Char::isDigit).toIntOrNull() ?: 99 else 99 }.thenBy { it.id })
        internal fun parseCollect(text: String) = parseM3u(text, false); internal fun parseFreeTv(text: String) = parseM3u(text, true)
        private fun parseM3u(text: String, requireChinese: Boolean): List<LiveChannel> {
            // pending holds the last #EXTINF data and is consumed by the next URL line. The
            // LinkedHashMap keeps the order in which ids are first seen.
            val rows = LinkedHashMap<String, LiveChannel>(); var pending: Quadruple? = null
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                // The title is the text after the last comma. Missing attributes become an empty
                // string, so tvg-id is never null here.
                if (line.startsWith("#EXTINF",true)) { pending = Quadruple(line.substringAfterLast(',').trim(),attr(line,"group-title"),attr(line,"tvg-id"),attr(line,"tvg-country")); continue }
                if (line.startsWith('#')) continue
                // A URL line without a preceding #EXTINF is skipped, and each #EXTINF applies to
                // one URL only.
                val info = pending ?: continue; pending = null
                if (requireChinese && (!info.group.equals("China",true) || !info.country.equals("CN",true))) continue
                val (id,name,group) = keyFor(info.title,info.tvgId) ?: continue
                if (!allowedGroup(group) || (requireChinese && !liveUrl(line))) continue
                if (!validUrl(line) || badRelay(line, id)) continue
                // Later URLs for the same id are appended after earlier ones, with duplicates
                // removed.
                val previous = rows[id]?.urls.orEmpty(); val urls = (previous + line).distinct().filter { validUrl(it) }
                if (urls.isNotEmpty()) rows[id] = LiveChannel(id, name, group, urls)
            }
            return rows.values.toList().sort()
        }
        /**
         * Matches name="value" only at the start of the line or after whitespace, ignoring case.
         */
        private fun attr(line: String, name: String) = Regex("(?:^|\\s)$name=\\\"([^\\\"]*)\\\"", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1).orEmpty()
        /**
         * Takes the extension after the last dot, ignoring any query; for example,
         * ".../live.m3u8?x=1" gives m3u8.
         */
        private fun liveUrl(url: String) = url.substringBefore('?').substringAfterLast('.').lowercase() in setOf("m3u8","m3u","ts","flv")
        /**
         * Any failed check or exception gives false. It rejects URLs over 8192 characters or with
         * an embedded ";http" or "$http", schemes other than http and https, user info, fragments,
         * hosts containing ':', and localhost names. Dotted IPv4 hosts whose first octet is 0, 10,
         * 127, 169, 192 or 224 and above are rejected, along with 172.16–31 and 100.64–127. The
         * URL must also pass liveUrl and must not end in a media-file extension.
         */
        private fun validUrl(value: String) = runCatching { require(value.length <= 8192 && !value.contains(";http",true) && !value.contains("\$http",true)); val uri = URI(value); require(uri.scheme.equals("http",true) || uri.scheme.equals("https",true)); require(uri.userInfo == null && uri.fragment == null); val host = checkNotNull(uri.host); require(':' !in host && host != "localhost" && !host.endsWith(".local") && !host.endsWith(".localhost")); if (host.matches(Regex("\\d+(\\.\\d+){3}"))) { val part = host.split('.').map(String::toInt); require(part.all { it in 0..255 } && part[0] !in setOf(0,10,127) && part[0] != 169 && part[0] != 192 && (part[0] != 172 || part[1] !in 16..31) && (part[0] != 100 || part[1] !in 64..127) && part[0] < 224) }; require(liveUrl(value)); val pathSuffix = uri.path.substringAfterLast('.', "").lowercase(); require(pathSuffix !in setOf("mp4", "webm", "mkv", "mov", "avi", "mp3", "aac")); true }.getOrDefault(false)
        /**
         * Returns true for an unparsable URL or one with no host, and for a fixed list of host and
         * path pairs. One listed path is allowed only for cctv5plus, and one cztv.com path is
         * rejected only for cctv13.
         */
        private fun badRelay(url: String, id: String): Boolean { val uri = runCatching { URI(url) }.getOrNull() ?: return true; val host = uri.host?.lowercase() ?: return true; val path = uri.path.lowercase(); return !((host != "107.150.60.122" || path !in setOf("/live/gdwshd.m3u8","/live/jswshd.m3u8")) && (host != "107.150.60.122" || path != "/live/cctv5hd.m3u8" || id == "cctv5plus") && (host != "63.141.230.178" || path != "/gslb/zbdq5.m3u8") && (host != "120.198.95.220" || path !in setOf("/tsfile/live/1015_1.m3u8","/tsfile/live/1017_1.m3u8")) && (host != "event.pull.hebtv.com" || path !in setOf("/jishi/cp1.m3u8","/jishi/cp2.m3u8")) && (host != "live.zohi.tv" || !path.endsWith("s10001-fztv-3/index.m3u8")) && (host != "live.zohi.tv" || !path.endsWith("s10001-fztv-4/index.m3u8")) && (host != "74.91.26.218" || path !in setOf("/live/cctv3hd.m3u8","/live/cctv6.m3u8","/live/cctv7hd.m3u8","/live/cctv8hd.m3u8","/live/cctv13hd.m3u8")) && (host != "69.30.245.50" || path != "/live/cctv6.m3u8") && (id != "cctv13" || !host.endsWith("cztv.com") || "/channels/lantian/channel21/" !in path)) }
    }
}
