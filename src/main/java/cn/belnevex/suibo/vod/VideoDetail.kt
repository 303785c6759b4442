package cn.belnevex.suibo.vod

/**
 * Data-class equality compares the item and its lines, in list order.
 */
data class VideoDetail(
    val item: VideoItem,
    val lines: List<PlayLine>,
)
