/*
 * Persists the video-on-demand app's state: the list of media sources and the small settings in
 * SharedPreferences, plus watch history and the last playback session as JSON files written
 * through AtomicFile. Every compound read-modify-write runs under one lock held in the companion
 * object, so all instances share it, along with the history revision counter. Reads of sources and
 * history also migrate and tidy what is stored: missing built-in sources are merged in, and
 * duplicate or excess history is rewritten. The companion's encode and decode helpers define the
 * JSON shape used by both the history file and the session file.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaStore(context: Context) {
    /**
     * Getting both the preferences and the directory from applicationContext means the store holds
     * no reference to an activity or service context.
     */
    private val preferences = context.applicationContext.getSharedPreferences("vod-settings", Context.MODE_PRIVATE)
    /**
     * The directory is created when the store is constructed, so the later AtomicFile reads and
     * writes can assume it exists.
     */
    private val directory = File(context.applicationContext.filesDir, "vod").apply { mkdirs() }

    fun sources(): List<MediaSource> = synchronized(lock) {
        // A missing value, or one that fails to parse below, falls back to the built-in defaults
        // without writing anything.
        val saved = preferences.getString(SOURCES, null) ?: return defaults
        val sources = runCatching {
            JSONArray(saved).let { array ->
                List(array.length()) {
                    val row = array.getJSONObject(it)
                    MediaSource(
                        row.getString("id"),
                        row.getString("name"),
                        row.getString("url"),
                        row.optBoolean("enabled", true),
                    )
                }
            }
        }.getOrNull() ?: return defaults
        // A store saved before the version stamp existed counts as version 1.
        val savedVersion = preferences.getInt(SOURCES_DEFAULTS_VERSION, 1)
        if (savedVersion >= DEFAULTS_VERSION) return sources

        // Append built-in sources introduced after the saved version, unless already present by id or address.
        val arrivals = if (sources.isEmpty()) emptyList() else defaults.filter { source ->
            val introducedAt = SOURCE_INTRODUCED_VERSION[source.id] ?: 1
            // Example: a list saved at version 2 gains the built-ins tagged 3 or 4, but only those
            // whose id and trimmed, slash-stripped address both differ from every saved entry.
            introducedAt > savedVersion && sources.none {
                it.id == source.id || sourceAddress(it.url) == sourceAddress(source.url)
            }
        }
        // Arrivals only fill free slots up to SOURCE_LIMIT; with 23 saved sources only one is
        // added. Saving stamps the current version, so the merge runs once. An empty saved list
        // stays empty but is still re-stamped.
        return (sources + arrivals.take((SOURCE_LIMIT - sources.size).coerceAtLeast(0)))
            .also(::setSources)
    }

    fun setSources(sources: List<MediaSource>) = synchronized(lock) {
        writeSources(sources, preferences.edit())
    }

    /** setSources for callers that only need to know whether the list was stored. */
    fun saveSources(sources: List<MediaSource>): Boolean = runCatching { setSources(sources) }.isSuccess

    /**
     * When expected is given, it must equal the stored subscription address, or check throws
     * IllegalStateException before anything changes. An empty url drops the subscription's
     * sources. The built-in address uses its own merge, and any other url uses the general merge.
     */
    internal fun replaceSubscription(url: String, incoming: List<MediaSource>, expected: String?) = synchronized(lock) {
        check(expected == null || preferences.getString(CMS_ADDRESS, DEFAULT_CMS_ADDRESS) == expected)
        val current = sources()
        val sources = when {
            url.isEmpty() -> CmsCatalog.withoutSubscription(current)
            url == DEFAULT_CMS_ADDRESS -> CmsCatalog.mergeDefault(current, incoming)
            else -> CmsCatalog.merge(current, incoming)
        }
        // The address, the update time and the sources go through one editor, so the single commit
        // in writeSources stores all of them together.
        val editor = preferences.edit()
            .putString(CMS_ADDRESS, url)
            .putLong(CMS_UPDATED, System.currentTimeMillis())
        writeSources(sources, editor)
    }

    private fun writeSources(value: List<MediaSource>, editor: SharedPreferences.Editor) {
        // More than SOURCE_LIMIT entries throws IllegalArgumentException and nothing is written.
        require(value.size <= SOURCE_LIMIT)
        val array = JSONArray()
        value.forEach {
            array.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("enabled", it.enabled))
        }
        // commit is synchronous and reports failure, unlike apply, so a failed save becomes an
        // IllegalStateException carrying the message.
        check(editor
            .putString(SOURCES, array.toString())
            .putInt(SOURCES_DEFAULTS_VERSION, DEFAULTS_VERSION)
            .commit()) { "片源设置未能保存" }
    }

    fun history(): List<HistoryEntry> = synchronized(lock) {
        // An unreadable or unparsable file yields an empty history. A single malformed row is
        // skipped on its own and does not discard the rest.
        val all = runCatching {
            val array = JSONArray(read(HISTORY) ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    runCatching {
                        val row = array.getJSONObject(index)
                        add(HistoryEntry(decodeState(row.getJSONObject("state")), row.getLong("updatedAt")))
                    }
                }
            }
        }.getOrDefault(emptyList())
        val ordered = all.sortedByDescending { it.updatedAt }
        // Keep only the most recent entry of each programme group.
        val kept = ProgrammeIdentity.groups(ordered.map { it.state.detail.item }).map { group ->
            ordered.first { it.state.detail.item.key == group.first().key }
        }.sortedByDescending { it.updatedAt }.take(HISTORY_LIMIT)
        // The file is rewritten only when tidying changed something, for example duplicate
        // programmes or more than 30 stored entries.
        if (kept != all) writeHistory(kept)
        kept
    }

    private fun writeHistory(value: List<HistoryEntry>) {
        val array = JSONArray()
        value.sortedByDescending { it.updatedAt }.take(HISTORY_LIMIT).forEach {
            array.put(JSONObject().put("state", encodeState(compactHistory(it.state))).put("updatedAt", it.updatedAt))
        }
        write(HISTORY, array.toString())
    }

    /**
     * The counter lives in the companion object, so every instance sees the same value, and it
     * changes only when entries are removed.
     */
    fun historyRevision() = synchronized(lock) { historyRevision }
    fun recordHistory(state: PlaybackState, expectedRevision: Long? = null): Unit = synchronized(lock) {
        // A caller that read the revision before a removal has its write dropped, which keeps a
        // stale recording from bringing back a deleted entry.
        if (expectedRevision != null && expectedRevision != historyRevision) return
        // Items with a blank id or no play lines are never recorded.
        if (state.detail.item.id.isBlank() || state.detail.lines.isEmpty()) return
        val previous = history()
        // The new item is placed first so that it is grouped with any stored entries of the same
        // programme. The keys of its whole group are collected so that all older entries of that
        // group get replaced.
        val series = ProgrammeIdentity.groups(listOf(state.detail.item) + previous.map { it.state.detail.item })
            .first { it.first().key == state.detail.item.key }
            .map { it.key }
            .toSet()
        // The new entry gets the current time and a position clamped to at least 0. It goes before
        // the remaining entries, and writeHistory sorts and caps the list.
        writeHistory(listOf(HistoryEntry(compactHistory(state.copy(positionMs = state.positionMs.coerceAtLeast(0))), System.currentTimeMillis())) +
            previous.filterNot { it.state.detail.item.key in series })
    }

    // Reduces the stored state to the current line and episode only.
    private fun compactHistory(state: PlaybackState): PlaybackState {
        val line = state.detail.lines.getOrNull(state.lineIndex)
        val episode = line?.episodes?.getOrNull(state.episodeIndex) ?: return state
        return state.copy(
            detail = state.detail.copy(lines = listOf(line.copy(episodes = listOf(episode)))),
            lineIndex = 0,
            episodeIndex = 0,
        )
    }

    fun removeHistory(key: String) = removeHistories(setOf(key))

    /**
     * An empty key set returns early, so it neither rewrites the file nor bumps the revision.
     */
    fun removeHistories(keys: Set<String>): Unit = synchronized(lock) {
        if (keys.isEmpty()) return@synchronized
        val array = JSONArray()
        // history() may already rewrite the file while tidying; this then writes the filtered list
        // again and bumps the revision.
        history().filterNot { it.state.detail.item.key in keys }.forEach {
            array.put(JSONObject().put("state", encodeState(compactHistory(it.state))).put("updatedAt", it.updatedAt))
        }
        write(HISTORY, array.toString())
        historyRevision++
    }

    var liveEnabled: Boolean
        get() = preferences.getBoolean(LIVE_VISIBLE, false)
        set(value) {
            // Plain settings use apply, which saves asynchronously and reports no failure, unlike
            // the source list.
            preferences.edit().putBoolean(LIVE_VISIBLE, value).apply()
        }

    var theme: String
        get() = preferences.getString(THEME, THEME_AUTO) ?: THEME_AUTO
        set(value) {
            preferences.edit()
                .putString(THEME, value.takeIf { it in listOf(THEME_AUTO, THEME_LIGHT, THEME_DARK) } ?: THEME_AUTO)
                .apply()
        }

    var autoPip: Boolean
        get() = preferences.getBoolean(AUTO_PIP, false)
        set(value) {
            preferences.edit().putBoolean(AUTO_PIP, value).apply()
        }

    var skipCredits: Boolean
        get() = preferences.getBoolean(SKIP_CREDITS, false)
        set(value) {
            preferences.edit().putBoolean(SKIP_CREDITS, value).apply()
        }

    var fitCover: Boolean
        get() = preferences.getBoolean(FIT_COVER, false)
        set(value) {
            preferences.edit().putBoolean(FIT_COVER, value).apply()
        }

    var autoplayNext: Boolean
        get() = preferences.getBoolean(AUTOPLAY_NEXT, true)
        set(value) {
            preferences.edit().putBoolean(AUTOPLAY_NEXT, value).apply()
        }

    var newestEpisodesFirst: Boolean
        get() = preferences.getBoolean(EPISODES_NEWEST_FIRST, false)
        set(value) {
            preferences.edit().putBoolean(EPISODES_NEWEST_FIRST, value).apply()
        }

    var newestProgrammesFirst: Boolean
        get() = preferences.getBoolean(PROGRAMMES_NEWEST_FIRST, false)
        set(value) {
            preferences.edit().putBoolean(PROGRAMMES_NEWEST_FIRST, value).apply()
        }

    @Throws(IOException::class, JSONException::class)
    fun saveSession(state: PlaybackState) = synchronized(lock) {
        write(SESSION, encodeState(state).toString())
    }

    /**
     * Any read or parse failure makes this return null rather than throw, whereas saveSession lets
     * its errors propagate.
     */
    fun loadSession(): PlaybackState? = synchronized(lock) {
        runCatching { read(SESSION)?.let { decodeState(JSONObject(it)) } }.getOrNull()
    }

    fun clearSession() = synchronized(lock) { AtomicFile(File(directory, SESSION)).delete() }

    /**
     * Any failure to open or read returns null, and callers cannot tell it apart from a missing
     * file.
     */
    private fun read(name: String) = AtomicFile(File(directory, name)).runCatching {
        openRead().bufferedReader().use { it.readText() }
    }.getOrNull()

    @Throws(IOException::class)
    private fun write(name: String, value: String) {
        val file = AtomicFile(File(directory, name))
        // finishWrite replaces the file only on success. failWrite discards the partial output so
        // the previous contents survive, and the error is rethrown to the caller.
        val output = file.startWrite()
        try {
            // toByteArray with no argument encodes as UTF-8.
            output.write(value.toByteArray())
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    companion object {
        private const val SOURCES = "sources-v1"
        private const val SOURCES_DEFAULTS_VERSION = "sources-defaults-version"
        private const val LIVE_VISIBLE = "live-enabled"
        private const val THEME = "theme"
        private const val AUTO_PIP = "auto-pip"
        private const val SKIP_CREDITS = "skip-credits"
        private const val FIT_COVER = "cover"
        private const val AUTOPLAY_NEXT = "autoplay-next"
        private const val EPISODES_NEWEST_FIRST = "episodes-newest-first"
        private const val PROGRAMMES_NEWEST_FIRST = "programmes-newest-first"
        private const val HISTORY = "history.json"
        const val HISTORY_LIMIT = 30
        private const val SESSION = "session.json"
        private const val SOURCE_LIMIT = 24
        private const val DEFAULTS_VERSION = 4
        /**
         * Held in the companion and not saved to disk, so it starts at 0 in every process.
         */
        private var historyRevision = 0L
        private val lock = Any()
        val defaults = listOf(
            MediaSource("env_0", "量子资源", "https://cj.lziapi.com/api.php/provide/vod"),
            MediaSource("env_1", "如意资源", "https://cj.rycjapi.com/api.php/provide/vod"),
            MediaSource("env_2", "光速资源", "https://api.guangsuapi.com/api.php/provide/vod"),
            MediaSource("auto_892ad1a", "-爱奇艺-", "https://iqiyizyapi.com/api.php/provide/vod"),
            MediaSource("auto_fe322682", "iKun资源", "https://ikunzyapi.com/api.php/provide/vod"),
            MediaSource("auto_80da2587", "暴风资源", "https://bfzyapi.com/api.php/provide/vod"),
            MediaSource("auto_649b28e0", "新浪资源", "https://api.xinlangapi.com/xinlangapi.php/provide/vod"),
            MediaSource("wujin", "无尽资源", "https://api.wujinapi.com/api.php/provide/vod/"),
            MediaSource("modu", "魔都资源", "https://www.mdzyapi.com/api.php/provide/vod"),
            MediaSource("hongniu", "红牛资源", "https://www.hongniuzy2.com/api.php/provide/vod"),
        )
        /**
         * Treats addresses that differ only in surrounding whitespace or trailing slashes as the
         * same source.
         */
        private fun sourceAddress(value: String) = value.trim().trimEnd('/')
        /**
         * Maps the later built-in defaults to the defaults version that introduced them. Any id
         * not listed counts as version 1, which is never newer than a saved version.
         */
        private val SOURCE_INTRODUCED_VERSION = mapOf(
            "auto_892ad1a" to 2,
            "auto_fe322682" to 2,
            "auto_80da2587" to 2,
            "auto_649b28e0" to 2,
            "wujin" to 3,
            "modu" to 4,
            "hongniu" to 4,
        )
        private const val CMS_ADDRESS = "cms-address"
        private const val CMS_UPDATED = "cms-updated"
        internal const val DEFAULT_CMS_ADDRESS = "https://cms.vendor.example/cms.json"
        private const val THEME_AUTO = "auto"
        private const val THEME_LIGHT = "light"
        private const val THEME_DARK = "dark"

        @Throws(JSONException::class)
        fun encodeItem(item: VideoItem) = JSONObject()
            .put("sourceId", item.sourceId).put("sourceName", item.sourceName).put("sourceUrl", item.sourceUrl)
            .put("id", item.id).put("title", item.title).put("cover", item.cover)
            .put("typeName", item.typeName).put("year", item.year).put("area", item.area)
            .put("remarks", item.remarks).put("description", item.description).put("updatedAt", item.updatedAt)
            .put("romance", item.romance).put("region", item.region)

        /**
         * sourceId, sourceName, sourceUrl, id and title are required and throw JSONException if
         * absent. The other fields fall back to an empty string, 0 or false.
         */
        @Throws(JSONException::class)
        fun decodeItem(raw: JSONObject) = VideoItem(
            raw.getString("sourceId"), raw.getString("sourceName"), raw.getString("sourceUrl"),
            raw.getString("id"), raw.getString("title"), raw.optString("cover"), raw.optString("typeName"),
            raw.optString("year"), raw.optString("area"), raw.optString("remarks"), raw.optString("description"),
            raw.optLong("updatedAt"), raw.optBoolean("romance"), raw.optString("region"),
        )

        @Throws(JSONException::class)
        fun encodeState(state: PlaybackState) = JSONObject().apply {
            put("item", encodeItem(state.detail.item))
            put("lines", JSONArray().also { array ->
                state.detail.lines.forEach { line ->
                    array.put(JSONObject().put("name", line.name).put("episodes", JSONArray().also { episodes ->
                        line.episodes.forEach { episode -> episodes.put(JSONObject().put("name", episode.name).put("url", episode.url)) }
                    }))
                }
            })
            // The episode index is stored under "episode" and the line index under "line", and
            // decodeState reads the same keys.
            put("episode", state.episodeIndex)
            put("line", state.lineIndex)
            put("positionMs", state.positionMs)
            put("playWhenReady", state.playWhenReady)
            put("durationMs", state.durationMs.coerceAtLeast(0))
        }

        @Throws(JSONException::class)
        fun decodeState(raw: JSONObject): PlaybackState {
            val lines = raw.getJSONArray("lines")
            return PlaybackState(
                VideoDetail(decodeItem(raw.getJSONObject("item")), List(lines.length()) { index ->
                    val line = lines.getJSONObject(index)
                    val episodes = line.getJSONArray("episodes")
                    PlayLine(line.getString("name"), List(episodes.length()) { episodeIndex ->
                        val episode = episodes.getJSONObject(episodeIndex)
                        Episode(episode.getString("name"), episode.getString("url"))
                    })
                }),
                raw.optInt("episode"), raw.optInt("line"), raw.optLong("positionMs"),
                raw.optBoolean("playWhenReady", true), raw.optLong("durationMs").coerceAtLeast(0),
            )
        }
    }
}
