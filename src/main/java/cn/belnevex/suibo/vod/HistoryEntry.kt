package cn.belnevex.suibo.vod

/**
 * A watch-history row: the stored playback state and the epoch milliseconds of its last update.
 */
data class HistoryEntry(
    val state: PlaybackState,
    val updatedAt: Long,
)
