/*
 * Decides whether two video listings are the same programme and groups a list of listings by
 * programme. Each VideoItem is reduced to an Identity: a trailing year is stripped from its title,
 * and the title is then parsed into a base, a season and extra-content markers. A kind is also
 * guessed from the type name and title. same compares two identities, while groups buckets items
 * by title, season and extra, then splits each bucket by year, keeping first-seen order.
 */
package cn.belnevex.suibo.vod

import java.text.Normalizer
import java.time.Year

object ProgrammeIdentity {
    /**
     * Season 1 is left out of the key, so "x" and "x第1季" give the same key.
     */
    fun titleKey(title: String): String = parseTitle(title).let {
        buildString {
            append(it.base)
            if (it.season != null && it.season != 1) append("|season=").append(it.season)
            if (it.extra.isNotEmpty()) append("|extra=").append(it.extra)
        }
    }

    /**
     * A missing year or an OTHER kind matches anything, so a yearless item can match items from
     * different years.
     */
    fun same(a: VideoItem, b: VideoItem): Boolean {
        val left = a.identity()
        val right = b.identity()
        val titleMatches = left.title == right.title
        return titleMatches &&
            left.extra == right.extra &&
            kindsCompatible(left.kind, right.kind) &&
            left.season == right.season &&
            yearsCompatible(left.year, right.year)
    }

    fun groups(items: List<VideoItem>): List<List<VideoItem>> {
        data class Bucket(val order: Int, val items: MutableList<VideoItem>)
        // The linked map keeps series in the order each key is first seen.
        val seriesBuckets = linkedMapOf<Pair<String, Pair<Int, String>>, MutableList<IndexedValue<VideoItem>>>()
        items.withIndex().forEach { value ->
            val identity = value.value.identity()
            val key = identity.title to (identity.season to identity.extra)
            seriesBuckets.getOrPut(key) { mutableListOf() }.add(value)
        }
        val buckets = seriesBuckets.values.flatMap { seriesItems ->
            val knownYears = seriesItems.mapNotNull { it.value.identity().year }.toSet()
            val yearBuckets = linkedMapOf<Int?, MutableList<Bucket>>()
            seriesItems.forEach { value ->
                // Items without a year join the only known year of the series, if there is exactly one.
                val year = value.value.identity().year ?: knownYears.singleOrNull()
                val yearKey = year
                val yearGroups = yearBuckets.getOrPut(yearKey) { mutableListOf() }
                // An item joins the first bucket whose members all match it; otherwise it opens a
                // new bucket ordered by the item's index.
                val group = yearGroups.firstOrNull { bucket -> bucket.items.all { same(it, value.value) } }
                if (group == null) yearGroups.add(Bucket(value.index, mutableListOf(value.value))) else group.items.add(value.value)
            }
            yearBuckets.values.flatten()
        }
        // Sorting by each bucket's first index keeps groups in the order their first item
        // appeared.
        return buckets.sortedBy { it.order }.map { it.items.toList() }
    }

    private data class Identity(
        val title: String,
        val season: Int,
        val extra: String,
        val kind: Kind,
        val year: Int?
    )

    private fun VideoItem.identity(): Identity {
        val parsed = parseTitle(playbackTitle(this))
        val kind = kind(typeName, title)
        /**
         * A trailing single digit counts as a season for non-movies: series "x2" has base "x" and
         * season 2. A movie "x2" keeps the digit in its title, with season 1, so it stays apart
         * from "x".
         */
        val numericCollection = parsed.numericSuffix && kind != Kind.MOVIE
        val movieVariant = parsed.numericSuffix && kind == Kind.MOVIE
        val title = when {
            movieVariant -> parsed.numericBase
            else -> parsed.base
        }
        val season = if (numericCollection || !parsed.numericSuffix) parsed.season ?: 1 else 1
        /**
         * Only years from 1900 to next year count; anything else becomes null.
         */
        return Identity(title, season, parsed.extra, kind, year.toIntOrNull()?.takeIf { it in 1900..Year.now().value + 1 })
    }

    fun playbackTitle(item: VideoItem): String {
        // With no valid year the title is returned unchanged.
        val year = item.year.toIntOrNull()?.takeIf { it in 1900..Year.now().value + 1 } ?: return item.title
        val text = Normalizer.normalize(item.title, Normalizer.Form.NFKC).trim()
        // Removes the year at the end, with any spaces or brackets around it: "title (2020)"
        // becomes "title".
        val stripped = text.replace(Regex("[\\s(【\\[]*$year[)】\\]]*$"), "").trim()
        // A title that was only the year falls back to the original.
        return stripped.ifBlank { item.title }
    }

    private data class ParsedTitle(
        val base: String,
        val numericBase: String,
        val season: Int?,
        val numericSuffix: Boolean,
        val extra: String
    )

    private enum class Kind { MOVIE, SERIES, VARIETY, OTHER }

    private fun yearsCompatible(left: Int?, right: Int?): Boolean =
        left == null || right == null || left == right

    private fun parseTitle(title: String): ParsedTitle {
        // NFKC folds full-width forms; whitespace and all bracket characters are then dropped.
        var value = Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase()
            .replace(Regex("\\s+"), "")
            .replace(Regex("[\\[\\]【】()（）{}]"), "")
        val extras = listOf("花絮", "加更", "番外", "特别篇", "特别集", "幕后", "预告", "片段", "纯享", "彩蛋")
        val extra = extras.filter { value.contains(it) }.joinToString(",")
        value = value.replace(Regex("(?:花絮|加更|番外|特别篇|特别集|幕后|预告|片段|纯享|彩蛋)+$"), "")
            .replace(Regex("正片$"), "")

        // Matches "第二季" or "2季"; this path never sets numericSuffix.
        val seriesSuffix = Regex("(?:第)?([0-9零一二两三四五六七八九十]+)季$").find(value)
        if (seriesSuffix != null) {
            val base = value.removeRange(seriesSuffix.range)
            return ParsedTitle(normalize(base), normalize(base), seasonNumber(seriesSuffix.groupValues[1]), false, extra)
        }
        // Needs a CJK character and then one digit from 2 to 9, so "x1" and "x10" keep their
        // digits.
        val variantSuffix = Regex("([\\u4e00-\\u9fff])([2-9])$").find(value)
        val season = variantSuffix?.groupValues?.get(2)?.toIntOrNull()
        val base = if (variantSuffix != null) value.replaceRange(variantSuffix.range.last, variantSuffix.range.last + 1, "") else value
        return ParsedTitle(normalize(base), normalize(value), season, variantSuffix != null, extra)
    }

    private fun normalize(value: String): String =
        value.replace(Regex("[\\p{P}\\p{S}]+"), "")

    /**
     * For "三十五", '三' sets pending 3, '十' adds 30 to result, and '五' sets pending 5, giving 35. A
     * lone "十" gives 10. Any character outside the map returns null.
     */
    internal fun seasonNumber(value: String): Int? = value.toIntOrNull() ?: run {
        val digits = mapOf('零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        var result = 0
        var pending = 0
        value.forEach { ch ->
            if (ch == '十') {
                result += (if (pending == 0) 1 else pending) * 10
                pending = 0
            } else digits[ch]?.let { pending = it } ?: return null
        }
        result + pending
    }

    private fun kind(typeName: String, title: String): Kind {
        val text = "$typeName $title".lowercase()
        return when {
            // Movie terms are tested first, so a title with both "动漫" and "剧场版" is a MOVIE.
            text.contains(Regex("电影|影片|剧场版|\\bmovie\\b")) -> Kind.MOVIE
            text.contains(Regex("综艺|真人秀|脱口秀|纪录片")) -> Kind.VARIETY
            text.contains(Regex("电视剧|连续剧|国产剧|港台剧|欧美剧|韩剧|日剧|网剧|动漫|番剧|短剧|剧集|\\btv\\b")) -> Kind.SERIES
            else -> Kind.OTHER
        }
    }

    /**
     * OTHER is compatible with every kind.
     */
    private fun kindsCompatible(left: Kind, right: Kind): Boolean =
        left == right || left == Kind.OTHER || right == Kind.OTHER
}
