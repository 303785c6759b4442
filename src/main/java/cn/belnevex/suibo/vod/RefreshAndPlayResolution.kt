/*
 * Streams playback candidates for a normalized state and its sources into the activity's candidate
 * list and source picker, choosing one automatically when none is active. A generation number
 * guards every write, so results from a superseded selection are ignored. Resolution is capped at
 * sixty seconds, and whether it completes, times out or fails, it is marked complete and a final
 * choice is made.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun VideoPlayerActivity.refreshAndPlayResolution(
    generation: Long,
    normalized: PlaybackState,
    sources: List<MediaSource>,
) {
    // Whether resolution completes, times out or fails, the picker gets the whole list and a final
    // choice is made.
    fun finishResolution() {
        if (generation == selectionGeneration) {
            resolutionComplete = true
            sourcePicker?.update(
                candidates.filter { it.url !in failedUrls || it.url == state?.let { s -> episode(s) }?.url },
                complete = true,
            )
            // Any pending delayed choice is replaced by an immediate one.
            chooserJob?.cancel()
            if (!hasActiveCandidate) chooseNextCandidate()
        }
    }
    try {
        withTimeoutOrNull(60_000) {
            PlaybackResolver(CatalogRepository(this@refreshAndPlayResolution))
                .candidates(normalized, sources)
                .collect { found ->
                    if (generation != selectionGeneration) return@collect
                    candidates = found
                    // Failed urls stay hidden unless they belong to the current episode.
                    sourcePicker?.update(
                        found.filter { it.url !in failedUrls || it.url == state?.let { s -> episode(s) }?.url },
                        complete = false,
                    )
                    // Waits briefly for more candidates before choosing one, and keeps at most one
                    // pending chooser job.
                    if (!hasActiveCandidate && chooserJob?.isActive != true) {
                        chooserJob = lifecycleScope.launch {
                            delay(750)
                            if (generation == selectionGeneration) chooseNextCandidate()
                        }
                    }
                }
        }
        finishResolution()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, while other errors only end resolution.
        throw error
    } catch (_: Exception) {
        finishResolution()
    }
}
