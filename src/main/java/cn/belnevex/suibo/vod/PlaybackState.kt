/*
 * Immutable snapshot of one video's selected line, episode, position and duration.
 */
package cn.belnevex.suibo.vod

data class PlaybackState(
    val detail: VideoDetail,
    val episodeIndex: Int = 0,
    val lineIndex: Int = 0,
    val positionMs: Long = 0L,
    val playWhenReady: Boolean = true,
    val durationMs: Long = 0L
)
