/*
 * Loads playback details for a target through FreshPlaybackDetails, with an optional second pass
 * that has due set.
 */
package cn.belnevex.suibo.vod

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Semaphore

private suspend fun ProducerScope<VideoDetail>.fetchFreshPlaybackDetails(
    gate: Semaphore,
    end: Long,
    batches: Int,
    target: VideoItem,
    repository: CatalogRepository,
    source: MediaSource?,
): Unit {
    val loaded = FreshPlaybackDetails.fetchProvider(
        gate, this@fetchFreshPlaybackDetails, end, batches, target, repository, source, due = false,
    )
    // The second pass runs only when the first reports loaded and no source transport is set, and
    // only after a 350 ms pause.
    if (!loaded || repository.sourceTransport != null) return
    delay(350)
    FreshPlaybackDetails.fetchProvider(
        gate, this@fetchFreshPlaybackDetails, end, batches, target, repository, source, due = true,
    )
}
