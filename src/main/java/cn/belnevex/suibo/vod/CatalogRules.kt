/*
 * Classifies catalogue entries by plain text matching: it folds titles into comparison keys, sorts
 * variety shows by region, flags romance and adult content, maps a title or URL to a platform
 * label, tests stream URLs and decides whether a one-episode series entry should be dropped. Every
 * function is a stateless pure check over strings, so callers may use them in any order.
 */
package cn.belnevex.suibo.vod

import java.net.URI
import java.text.Normalizer
import java.util.Locale

internal object CatalogRules {
    private val platforms = listOf(
        Triple("腾讯视频", setOf("腾讯", "wetv", "tencent"), setOf("tencent")),
        Triple("优酷", setOf("优酷", "youku"), setOf("youku")),
        Triple("爱奇艺", setOf("爱奇艺", "iqiyi", "iq.com"), setOf("iqiyi")),
        Triple("芒果TV", setOf("芒果", "mgtv"), setOf("mango")),
        Triple("Netflix", setOf("netflix", "奈飞", "网飞"), setOf("netflix")),
        Triple("哔哩哔哩", setOf("哔哩哔哩", "b站", "bilibili"), setOf("bilibili")),
        Triple("搜狐视频", setOf("搜狐"), setOf("sohu")),
        Triple("PPTV", setOf("pptv", "聚力"), setOf("pptv"))
    )

    // Title patterns of known shows, mapped to the platform label they belong to.
    private val known = listOf(
        Regex("^心动的信号第?(?:9|九)季?(?:$|(?:\\[|\\(|\\{|加更|正片|特别|番外))") to "腾讯视频",
        Regex("^偏爱之恋(?:(?:第)?(?:2|二)季?)?(?:$|(?:\\[|\\(|\\{|加更))") to "优酷",
        Regex("^有你的恋歌第?(?:3|三)季?(?:$|(?:\\[|\\(|\\{|加更))") to "芒果TV",
        Regex("^心动双重奏(?:$|(?:\\[|\\(|\\{|加更|收官))") to "芒果TV",
        Regex("^喜欢你我也是(?:第?[1-6一二三四五六]季?)?(?:$|(?:\\[|\\(|\\{|加更|速看))") to "爱奇艺",
        Regex("^怦然心动20岁") to "优酷",
        Regex("^我们恋爱吧第?(?:6|六)季?(?:$|(?:\\[|\\(|\\{|加更))") to "优酷",
        Regex("^(?:爱情盲选|loveisblind)", RegexOption.IGNORE_CASE) to "Netflix"
    )

    /** NFKC folds full-width letters, digits and brackets into their plain forms. */
    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)

    /**
     * Applies NFKC, then removes every whitespace, punctuation and symbol run and lowercases, so
     * "Ａ Ｂ!" becomes "ab".
     */
    fun normalizeTitle(title: String): String =
        normalize(title).replace(Regex("[\\s\\p{P}\\p{S}]+"), "").lowercase(Locale.ROOT)

    /**
     * Whitespace is removed before the season pattern runs, so "第 二 季" still matches; each
     * captured numeral is replaced by whatever ProgrammeIdentity.seasonNumber returns, and
     * normalizeTitle runs last so both spellings of a season end up as the same key.
     */
    fun normalizedSeasonTitle(title: String): String =
        Regex("第([0-9零一二两三四五六七八九十]{1,3})季").replace(
            normalize(title).lowercase(Locale.ROOT).replace(Regex("\\s+"), "")
        ) { match -> "第${ProgrammeIdentity.seasonNumber(match.groupValues[1])}季" }.let(::normalizeTitle)

    /**
     * The domestic branch is tested first and wins when both match; area must equal a listed name
     * after trimming, while the foreign branch only needs the name somewhere in area. Returns null
     * when neither matches.
     */
    fun varietyRegion(area: String, typeName: String): String? = when {
        area.trim().matches(Regex("^(中国大陆|大陆|内地|中国香港|香港|台湾|中国台湾|澳门|中国澳门|港台)$")) ||
            typeName.contains(Regex("大陆综艺|内地综艺|港台综艺|香港综艺|台湾综艺|澳门综艺")) -> "domestic"
        area.contains(Regex("日本|韩国|朝鲜|美国|英国|法国|德国|意大利|西班牙|葡萄牙|加拿大|澳大利亚|新西兰|泰国|越南|印度|菲律宾|新加坡|马来西亚|俄罗斯|巴西|墨西哥|土耳其|荷兰|瑞典|挪威|丹麦|芬兰|爱尔兰|波兰|奥地利|比利时|瑞士|南非")) ||
            typeName.contains(Regex("日韩综艺|日本综艺|韩国综艺|欧美综艺")) -> "foreign"
        else -> null
    }
    /**
     * True when the title names a listed show or generic keyword, or the classification contains a
     * romance term; either side alone is enough.
     */
    fun isRomance(title: String, classification: String): Boolean =
        title.contains(Regex("爱情盲选|欲罢不能|恋爱岛|交换的日子|恋爱捕手|恋爱巴士|爱的修学旅行|有你的恋歌|再见爱人|心动的信号|心动双重奏|半熟恋人|喜欢你我也是|我们恋爱吧|怦然心动20岁|有秘密的我们|换乘恋爱|单身即地狱|伊甸园|我是单身|恋爱兄妹|偏爱之恋|爱之乡|恋爱战争|契约婚姻|同床异梦|love\\s*is\\s*blind|love\\s*island|too\\s*hot\\s*to\\s*handle|the\\s*bachelor|脱单|恋综", RegexOption.IGNORE_CASE)) ||
            classification.contains(Regex("爱情|恋爱|婚恋"))
    fun isAdult(value: String): Boolean =
        value.contains(Regex("伦理片|福利片|情色|色情|成人|性爱|无码视频|无码视频|三级片|AV(?:片|女优|无码|有码)|无码av", RegexOption.IGNORE_CASE))

    /**
     * Whitespace is removed but case is kept, so only the pattern compiled with IGNORE_CASE
     * matches mixed-case titles. Patterns are tried in list order and the first label wins; no
     * match gives an empty string.
     */
    fun platformLabel(title: String): String {
        val normalizedTitle = normalize(title).replace(Regex("\\s+"), "")
        val match = known
            .mapNotNull { (pattern, label) -> pattern.find(normalizedTitle)?.takeIf { it.range.first == 0 }?.let { label } }
            .firstOrNull()
            ?: return ""
        return match
    }

    /**
     * Returns an empty string on a parse failure, a scheme other than http or https, embedded user
     * info or a missing host.
     */
    fun officialPlatform(lineOrUrl: String): String {
        val uri = runCatching { URI(lineOrUrl.trim()) }.getOrNull() ?: return ""
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme !in setOf("http", "https") || uri.userInfo != null) return ""
        // The trailing dot is trimmed so a fully qualified host such as "x.youku.com." still
        // matches the suffix rules.
        val host = (uri.host ?: return "").lowercase(Locale.ROOT).trimEnd('.')
        if (host.isBlank()) return ""
        return when {
            host == "v.qq.com" || host == "video.qq.com" || host == "wetv.vip" || host.endsWith(".wetv.vip") -> "腾讯视频"
            host == "youku.com" || host.endsWith(".youku.com") -> "优酷"
            host == "iqiyi.com" || host.endsWith(".iqiyi.com") || host.endsWith(".iq.com") -> "爱奇艺"
            host == "mgtv.com" || host.endsWith(".mgtv.com") -> "芒果TV"
            host == "netflix.com" || host.endsWith(".netflix.com") -> "Netflix"
            host == "bilibili.com" || host.endsWith(".bilibili.com") -> "哔哩哔哩"
            host == "tv.sohu.com" || host.endsWith(".tv.sohu.com") -> "搜狐视频"
            host == "pptv.com" || host.endsWith(".pptv.com") -> "PPTV"
            else -> ""
        }
    }

    /**
     * Only the path is tested, so a query string after the extension is ignored: "/v/a.m3u8?t=1"
     * passes, while "/v/a.m3u8.html" fails.
     */
    fun isPlayable(url: String): Boolean = try {
        val uri = URI(url.trim())
        val path = uri.path?.lowercase(Locale.ROOT).orEmpty()
        (uri.scheme?.lowercase(Locale.ROOT) == "http" || uri.scheme?.lowercase(Locale.ROOT) == "https") &&
            uri.host != null && uri.userInfo == null &&
            path.contains(Regex("\\.(m3u8|mp4|mkv|webm)$")) &&
            !path.contains("/share/") && !path.endsWith(".html")
    } catch (e: Exception) {
        // Any parse error counts as not playable.
        false
    }

    /**
     * Returns true when the entry should be excluded, and the checks run in order. Example: type
     * "国产剧", one episode, remarks "更新至20集" passes the episode-one check and then matches the total
     * pattern, so it is excluded.
     */
    fun shouldExcludeSingleEpisode(
        title: String,
        typeName: String,
        remarks: String,
        episodeCount: Int,
        episodeNames: List<String>
    ): Boolean {
        val text = "$title $typeName $remarks"
        // Film, special or compilation wording keeps the entry before any series test.
        if (Regex("电影|动画电影|电影解说|影视解说|特别篇|特别集|合集|完整版|全片|剧场版").containsMatchIn(text)) return false
        val seriesLike = Regex("电视剧|连续剧|国产剧|港台剧|欧美剧|韩剧|日剧|动漫|综艺|番剧|短剧").containsMatchIn(text)
        if (!seriesLike || episodeCount != 1) return false
        if (Regex("更新至\\s*(?:第\\s*)?0*1\\s*集|新番\\s*(?:第\\s*)?0*1\\s*集|第\\s*0*1\\s*集|全\\s*0*1\\s*集").containsMatchIn(text)) return false
        val rawNamePattern = Regex("^(正片|hd|高清|标清|1080p|720p|4k|超清)(中字)?$", RegexOption.IGNORE_CASE)
        val totalPattern = Regex("更新至\\s*(?:第\\s*)?\\d+\\s*集|全\\s*\\d+\\s*集|共\\s*\\d+\\s*集")
        if (totalPattern.containsMatchIn(remarks)) return true
        // An empty episodeNames list satisfies all(), so such an entry is excluded.
        return episodeNames.all { it.trim().matches(rawNamePattern) } || remarks.trim().matches(rawNamePattern)
    }
}
