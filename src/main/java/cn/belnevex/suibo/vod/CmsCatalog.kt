/*
 * Turns a JSON catalog of video CMS sites into MediaSource entries and merges them into an
 * existing source list. parse fetches the root catalog through the caller's load function, keeps
 * qualifying sites and follows linked catalogs one level deep. Each imported entry gets an id of
 * "sub_" plus a name-based UUID of its normalized URL. withoutSubscription and both merge
 * functions use that prefix to drop earlier imports before adding new ones.
 */
package cn.belnevex.suibo.vod

import java.net.URI
import java.util.UUID
import org.json.JSONObject

object CmsCatalog {
    fun endpoint(value: String): URI {
        require(value.length in 1..2048)
        val uri = URI(value.trim()).normalize()
        val host = requireNotNull(uri.host).lowercase()
        // Accepts only https on the default port, with no user info or fragment, and a dotted
        // hostname whose last label starts with a letter, so bare IP addresses are rejected.
        require(uri.scheme.equals("https", true) && uri.userInfo == null && uri.fragment == null &&
            uri.port in listOf(-1, 443) && host.matches(Regex("^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z](?:[a-z0-9-]{0,61}[a-z0-9])?$")) &&
            !host.endsWith(".local") && !host.endsWith(".localhost"))
        return uri
    }

    fun key(url: String) = url.trim().trimEnd('/').replace(Regex("^https://[^/?:]+(:443)?", RegexOption.IGNORE_CASE)) {
        it.value.lowercase().removeSuffix(":443")
    }

    fun parse(root: String, load: (String) -> String): List<MediaSource> {
        val visited = mutableSetOf<String>()
        val discovered = linkedMapOf<String, MediaSource>()
        fun read(value: String, depth: Int) {
            val url = endpoint(value)
            // Skips catalogs already read, which also stops link cycles.
            if (!visited.add(url.toString())) return
            val text = load(url.toString()).removePrefix("\uFEFF")
            val json = JSONObject(text)
            json.optJSONArray("sites")?.let { sites ->
                for (index in 0 until minOf(250, sites.length())) {
                    val site = sites.optJSONObject(index) ?: continue
                    if (site.optInt("type", -1) != 1 || site.optInt("searchable", 1) == 0) continue
                    val api = site.optString("api").trim()
                    if (!api.startsWith("https://") && !api.startsWith("/")) continue
                    // Relative api paths resolve against the catalog's URL; any that fail
                    // validation are skipped.
                    val resolved = runCatching { endpoint(url.resolve(api).toString()) }.getOrNull() ?: continue
                    if (!resolved.path.trimEnd('/').endsWith("/provide/vod", true)) continue
                    val item = resolved.toString()
                    // The id is derived from key, so differently spelled forms of one endpoint
                    // share an id and putIfAbsent keeps the first name seen.
                    val id = "sub_" + UUID.nameUUIDFromBytes(key(item).toByteArray()).toString()
                    val name = site.optString("name").filter { !it.isISOControl() }.trim().take(32)
                    discovered.putIfAbsent(id, MediaSource(id, name.ifBlank { resolved.host!! }, item))
                }
            }
            // Only the root catalog may link to further catalogs, one level deep.
            if (depth == 0) {
                json.optJSONArray("urls")?.let { urls ->
                    for (index in 0 until minOf(6, urls.length())) {
                        // A link may be an object with a "url" field or a plain string.
                        val item = urls.optJSONObject(index)?.optString("url") ?: urls.optString(index)
                        runCatching { endpoint(url.resolve(item.trim()).toString()) }.getOrNull()?.let { read(it.toString(), 1) }
                    }
                }
            }
        }
        read(root, 0)
        return discovered.values.toList()
    }

    fun withoutSubscription(old: List<MediaSource>) = old.filterNot { it.id.startsWith("sub_") }

    fun mergeDefault(old: List<MediaSource>, incoming: List<MediaSource>): List<MediaSource> {
        require(incoming.isNotEmpty())
        val defaults = MediaStore.defaults.map { key(it.url) }.toSet()
        val cleaned = withoutSubscription(old)
        val subscribed = incoming.filter { key(it.url) !in defaults }
        // Returns only the non-subscribed entries when there are no new non-default sites, when
        // there are no such entries, when there are already 24 of them, or when every subscribed
        // URL is already present.
        if (subscribed.isEmpty() || cleaned.isEmpty() || cleaned.size >= 24 || subscribed.none { source ->
                cleaned.none { key(it.url) == key(source.url) }
            }) return cleaned
        return merge(old, subscribed)
    }

    fun merge(old: List<MediaSource>, incoming: List<MediaSource>): List<MediaSource> {
        val base = withoutSubscription(old)
        val existing = base.map { key(it.url) }.toSet()
        val enabled = old.associate { it.id to it.enabled }
        // Fills up to 24 entries in total: with 20 existing entries, at most 4 are added. A
        // returning id keeps its old enabled flag.
        val additions = incoming.filter { key(it.url) !in existing }.distinctBy { key(it.url) }
            .take((24 - base.size).coerceAtLeast(0))
            .map { it.copy(enabled = enabled[it.id] ?: true) }
        require(additions.isNotEmpty()) { "没有可添加的 CMS 接口，可能已重复或达到上限" }
        return base + additions
    }
}
