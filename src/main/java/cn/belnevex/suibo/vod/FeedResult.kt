package cn.belnevex.suibo.vod

/**
 * Items found by a search or feed, the "source: reason" texts of the sources that failed, and
 * any items offered to seed an open detail while the search goes on.
 */
data class FeedResult(
    val items: List<VideoItem>,
    val failures: List<String> = emptyList(),
    val candidates: List<VideoItem> = emptyList(),
)

/**
 * One step of a fan-out over sources: the result so far and how many sources have answered.
 */
data class FeedProgress(
    val result: FeedResult,
    val completedSources: Int,
    val totalSources: Int,
)
