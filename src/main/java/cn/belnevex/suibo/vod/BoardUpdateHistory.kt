/*
 * Stores each item's episode-like remark label in shared preferences and stamps the item with when
 * that label was seen to change. observe loads the JSON map, updates each entry, prunes stale ones
 * and saves it back.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import org.json.JSONObject

/** 记录榜单条目的更新标签，标签变化时记下观察到更新的时间。 */
class BoardUpdateHistory(context: Context) {
    private val prefs = context.getSharedPreferences("board-updates", Context.MODE_PRIVATE)

    @Synchronized
    fun observe(items: List<VideoItem>, now: Long = System.currentTimeMillis()): List<VideoItem> {
        val root = runCatching { JSONObject(prefs.getString("entries", "{}")!!) }.getOrElse { JSONObject() }
        val enriched = items.map { item ->
            val key = item.key
            val old = root.optJSONObject(key)
            val episode = item.remarks.trim().takeIf { Regex("集|期|更新|\\d{8}").containsMatchIn(it) }.orEmpty()
            val oldEpisode = old?.optString("label").orEmpty()
            // The time moves to now only when the old and new labels are both non-empty and
            // differ. Otherwise the stored time is kept, or 0 for a new key.
            val observed = if (oldEpisode.isNotEmpty() && episode.isNotEmpty() && oldEpisode != episode) now else old?.optLong("at") ?: 0L
            root.put(key, JSONObject().put("label", episode).put("at", observed).put("seen", now))
            item.copy(observedUpdateAt = observed)
        }
        // Keys are copied first so removing entries unseen for over 90 days does not disturb
        // iteration.
        root.keys().asSequence().toList().forEach { key ->
            if (now - root.getJSONObject(key).optLong("seen") > 90L * 86_400_000) root.remove(key)
        }
        prefs.edit().putString("entries", root.toString()).apply()
        return enriched
    }
}
