package cn.belnevex.suibo.vod

/** A playback state whose episode stream was probed, with what the probe measured. */
data class PlaybackCandidate(
    val state: PlaybackState,
    val health: StreamHealth,
) {
    /** The URL of the state's episode, or "" when its indices point at nothing. */
    val url: String
        get() = state.detail.lines.getOrNull(state.lineIndex)?.episodes?.getOrNull(state.episodeIndex)?.url.orEmpty()
}
