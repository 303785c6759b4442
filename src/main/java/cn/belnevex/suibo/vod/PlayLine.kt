package cn.belnevex.suibo.vod

/** One play group of a CMS detail (a `vod_play_from` name) with its episodes in source order. */
data class PlayLine(
    val name: String,
    val episodes: List<Episode>,
)

/** One "name$url" entry of a play group. */
data class Episode(
    val name: String,
    val url: String,
)
