/*
 * Builds the picker's text labels and ranks candidates by height, then by whether throughput keeps
 * up with bitrate, then by fastest probe.
 */
package cn.belnevex.suibo.vod

object SourcePresentation {
    fun quality(height: Int, width: Int = 0): String =
        when {
            height <= 0 -> "清晰度待识别"
            // Common heights print as e.g. "1080P". Other heights with a known width print both,
            // e.g. 1920 by 1088 gives "1920×1088".
            width > 0 && height !in setOf(2160, 1440, 1080, 720, 480, 360) -> "${width}×${height}"
            else -> "${height}P"
        }
    fun source(candidate: PlaybackCandidate): String = candidate.health.officialPlatform.ifBlank { candidate.state.detail.item.sourceName }

    /** 按 1.3 倍媒体码率估算；无码率时视为可持续。 */
    fun sustainable(candidate: PlaybackCandidate): Boolean = candidate.health.bitrate == 0L || candidate.health.throughputBps >= candidate.health.bitrate * 13 / 10

    /**
     * Only the first candidate per URL is kept before sorting.
     */
    fun ordered(values: List<PlaybackCandidate>): List<PlaybackCandidate> =
        values.distinctBy { it.url }
            .sortedWith(compareByDescending<PlaybackCandidate> { it.health.height }
                .thenByDescending { sustainable(it) }
                .thenBy { it.health.elapsedMs })
}
