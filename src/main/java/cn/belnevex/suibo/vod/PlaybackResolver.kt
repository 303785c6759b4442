/*
 * Resolves playback candidates by fetching each source's detail, probing every episode stream with
 * at most eight probes in flight, and emitting a freshly ranked list whenever a probe succeeds.
 * All probes append to one shared list under a mutex, so each emission ranks every candidate found
 * so far. Companion maps keep per-source failure times and smoothed startup times, which ranking
 * reads.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class PlaybackResolver(
    private val repository: CatalogRepository,
    private val inspect: suspend (String) -> StreamHealth? = { inspectForPlayback(it) },
) {
    fun candidates(
        requested: PlaybackState,
        sources: List<MediaSource>,
    ): Flow<List<PlaybackCandidate>> = channelFlow {
        val partialLock = Mutex()
        val partial = mutableListOf<PlaybackCandidate>()
        // Caps how many streams are probed at the same time.
        val probeGate = Semaphore(8)
        coroutineScope {
            sources.forEachIndexed { sourceIndex, source ->
                launch(Dispatchers.IO) {
                    // An exception here cancels the enclosing coroutineScope, stopping the other
                    // sources' work and failing the flow.
                    val detail = repository.detail(source, requested.detail.item.id)
                    detail.episodes.forEachIndexed { episodeIndex, episode ->
                        launch {
                            this@channelFlow.tryEpisode(probeGate, episode, partialLock, partial, requested, detail, episodeIndex, sourceIndex)
                        }
                    }
                }
            }
        }
    }

    private suspend fun ProducerScope<List<PlaybackCandidate>>.tryEpisode(
        gate: Semaphore,
        episode: Episode, lock: Mutex, partial: MutableList<PlaybackCandidate>,
        requested: PlaybackState, detail: VideoDetail, episodeIndex: Int, sourceIndex: Int,
    ) {
        gate.withPermit {
            // Any probe error drops this episode, while cancellation is rethrown so stopping
            // collection also stops the probes.
            val health = try{inspect(episode.url)}catch(e:CancellationException){throw e}catch(_:Exception){null}?:return@withPermit
            // detail.episodes are the episodes of the detail's first line, so that line is the one
            // the candidate plays.
            val candidate=PlaybackCandidate(requested.copy(detail, episodeIndex, 0), health)
            // Appending and sending under one lock keeps emissions in step with the list's growth.
            lock.withLock{partial+=candidate;send(rank(partial))}
        }
    }

    companion object {
        private val failedAt = ConcurrentHashMap<String, Long>()
        private val startupMs = ConcurrentHashMap<String, Long>()

        fun failed(id: String) { failedAt[id] = System.nanoTime() }

        fun started(id: String, ms: Long) {
            if (ms in 1L..<60_001L) {
                // Keeps a weighted average of two parts old to one part new, and the first sample
                // is stored as is: old 3000 and ms 600 give (6000+600)/3 = 2200.
                startupMs.compute(id) { _, old -> ((old ?: ms) * 2 + ms) / 3 }
            }
        }

        /**
         * A failure counts as recent for 300 seconds, measured in nanoseconds.
         */
        private fun recentFailure(id: String) = failedAt[id]?.let { System.nanoTime() - it < 300_000_000_000L } == true

        internal suspend fun inspectForPlayback(url: String): StreamHealth? {
            var confirmedTimeout = false
            val quick = StreamProbe(onRequest = { _, attempt, reason ->
                if (attempt == 0 && reason.substringBefore(':') in setOf("SocketTimeoutException", "SocketException", "EOFException")) {
                    confirmedTimeout = true
                }
            })
            quick.inspect(url)?.let { return it }
            if (!confirmedTimeout) return null
            val retry = StreamProbe(ioTimeoutMs = 5_000, totalBudgetMs = 10_000)
            return retry.inspect(url)
        }

        /**
         * Non-failed sources come first. Then candidates whose throughput reaches 1.3 times the
         * bitrate, or whose bitrate is unknown, come before slower ones, which order by ratio:
         * bitrate 1000 and throughput 1200 gives 1.2. Startup is bucketed in 2-second steps, with
         * 3000 ms as the default, before height, official platform, bitrate and probe time.
         */
        fun rank(values: List<PlaybackCandidate>): List<PlaybackCandidate> = values.sortedWith(
            compareBy<PlaybackCandidate> { recentFailure(it.state.detail.item.sourceId) }
                .thenByDescending { it.health.bitrate == 0L || it.health.throughputBps >= it.health.bitrate * 13 / 10 }
                .thenByDescending {
                    if (it.health.bitrate > 0 && it.health.throughputBps < it.health.bitrate * 13 / 10)
                        it.health.throughputBps.toDouble() / it.health.bitrate else 0.0
                }
                .thenBy { ((startupMs[it.state.detail.item.sourceId] ?: 3_000L) / 2_000) }
                .thenByDescending { it.health.height }
                .thenByDescending { it.health.officialPlatform.isNotBlank() }
                .thenByDescending { it.health.bitrate }
                .thenBy { it.health.elapsedMs },
        )
    }
}
