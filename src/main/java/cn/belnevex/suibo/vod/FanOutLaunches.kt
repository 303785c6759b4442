/*
 * Fetches every media source in parallel on the IO dispatcher, capped by a shared semaphore, and
 * reports partial results as each finishes. Each outcome, success or caught error, fills its
 * source's slot, records source health in the repository, and triggers emit under a mutex shared
 * by all launches.
 */
package cn.belnevex.suibo.vod

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

private fun CoroutineScope.fanOutLaunches(
    sources: List<MediaSource>,
    gate: Semaphore,
    end: Long,
    budget: Long,
    work: suspend (MediaSource, Long) -> Pair<List<VideoItem>, List<String>>,
    repository: CatalogRepository,
    mutex: Mutex,
    rows: Array<Pair<List<VideoItem>, List<String>>?>,
    completed: Ref.IntRef,
    emit: suspend (List<Pair<List<VideoItem>, List<String>>>, Int, Int) -> Unit,
) {
    sources.forEachIndexed { idx, source ->
        launch(Dispatchers.IO) {
            gate.withPermit {
                val outcome = try {
                    val started = System.nanoTime()
                    // Deadlines are nanoTime values and budget is in milliseconds, so a 2000 ms
                    // budget ends 2_000_000_000 ns after start unless the overall end comes
                    // sooner.
                    val sourceEnd = minOf(end, started + budget * 1_000_000L)
                    val value = work(source, sourceEnd)
                    // Empty items with errors count as a failure; empty items without errors still
                    // count as a success.
                    if (value.first.isEmpty() && value.second.isNotEmpty()) repository.recordFailure(source)
                    else repository.recordSuccess(source, System.nanoTime() - started)
                    value
                } catch (error: CancellationException) { throw error }
                catch (error: Exception) {
                    repository.recordFailure(source)
                    emptyList<VideoItem>() to listOf("${source.name}: ${error.message ?: "请求失败"}")
                }
                mutex.withLock {
                    // Slots by index keep emitted rows in source order, not completion order.
                    rows[idx] = outcome
                    completed.element++
                    emit(rows.filterNotNull(), completed.element, sources.size)
                }
            }
        }
    }
}
