package cn.belnevex.suibo.vod

/** Playback ordering of episodes and programme groups; provider order unless newest first is requested. */
object PlaybackOrdering {
    /** Returns indices in the requested playback order. */
    fun episodeIndices(episodes: List<Episode>, newestFirst: Boolean): List<Int> {
        val natural = episodes.indices.toList()
        if (!newestFirst) return natural
        // Keys are expected as kind:number:part; only that three-field shape can be sorted here.
        val keys = episodes.map { EpisodeIdentity.key(it.name).split(':') }
        val kind = keys.firstOrNull()?.firstOrNull()?.takeIf { it in setOf("date", "episode") }
            ?: return natural.reversed()
        // Any name without that shape, or with a different kind, falls back to reversed provider
        // order.
        if (keys.any { it.size != 3 || it[0] != kind || it[1].toLongOrNull() == null }) return natural.reversed()
        return natural.sortedWith(
            compareByDescending<Int> { keys[it][1].toLong() }
                .thenByDescending { when (keys[it][2]) { "下" -> 2; "上" -> 1; else -> 0 } },
        )
    }

    /** Orders whole programme groups, never individual episodes. */
    fun programmeGroups(items: List<VideoItem>, newestFirst: Boolean): List<List<VideoItem>> {
        val groups = ProgrammeIdentity.groups(items)
        if (!newestFirst) return groups
        // Each group ranks by its newest item; negative timestamps count as 0.
        return groups.sortedByDescending { group -> group.maxOf { it.updatedAt.coerceAtLeast(0L) } }
    }
}
