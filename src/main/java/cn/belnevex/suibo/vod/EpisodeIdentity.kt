/*
 * Reduces episode names to comparable keys tagged date, episode or name, and uses them to find the
 * one episode in a list that matches a wanted name.
 */
package cn.belnevex.suibo.vod

import java.text.Normalizer

object EpisodeIdentity {
    fun same(left: String, right: String) = key(left) == key(right)
    /**
     * Returns the index of the single exact key match, or -1 when several match; otherwise it
     * tries a looser date comparison, which also gives -1 unless exactly one candidate remains.
     */
    fun matchIndex(episodes: List<Episode>, wanted: String): Int {
        val matches = episodes.indices.filter { same(episodes[it].name, wanted) }
        if (matches.size == 1) return matches.single()
        if (matches.size > 1) return -1
        val key = key(wanted).split(*charArrayOf())
        if (key.size == 3 && key[0] == "date" && key[2] in setOf("", "", "")) {
            val fuzzy = episodes.indices.filter { val other = key(episodes[it].name).split(*charArrayOf()); other.size == 3 && other[0] == "date" && other[1] == key[1] && other[2] in setOf("", "", "") }
            val only = fuzzy.singleOrNull(); if (only != null) {
                val exact = key(episodes[only].name).substringAfterLast(':')
                // The candidate is accepted when its text after the last colon equals the wanted
                // suffix or either side is empty.
                if (exact == key[2] || exact.isEmpty() || key[2].isEmpty()) return only
            }
        }
        return -1
    }
    fun key(value: String): String {
        var text = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase().replace(Regex(""), "")
        val date = Regex("").find(text)
        if (date != null) { text = text.removeRange(date.range).replace(Regex(""), "").replace(Regex(""), "").replace(Regex(""), ""); return "date:" + date.groupValues.drop(1).joinToString("") + ":" + text }
        // drop a trailing "finished" or "finale" marker after an episode suffix
        val stripped = Regex("(?<=[\u96c6\u671f\u8bdd])(?:\u5df2?\u5b8c\u7ed3|\u5927\u7ed3\u5c40|[\uff08(\u3010](?:\u5df2?\u5b8c\u7ed3|\u5927\u7ed3\u5c40)[\uff09)\u3011])$").replace(text, "")
        val ordinal = Regex("").matchEntire(stripped)
        if (ordinal != null) return "episode:" + ordinal.groupValues[1].toIntOrNull() + ":" + ordinal.groupValues[2].take(1)
        // Names with neither a date nor an ordinal fall back to the catalog title normalization.
        return "name:" + CatalogRules.normalizeTitle(text)
    }
}
