package cn.belnevex.suibo.vod

/**
 * Data-class equality compares the item and its lines, in list order.
 */
data class VideoDetail(
    val item: VideoItem,
    val lines: List<PlayLine>,
) {
    /** The episodes of the first line, the one playback starts on. */
    val episodes: List<Episode> get() = lines.firstOrNull()?.episodes.orEmpty()
}
