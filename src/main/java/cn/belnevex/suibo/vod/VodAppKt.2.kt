/*
 * Connects the video-on-demand screen's Compose state holders to catalog search and detail
 * loading. Both loaders follow the same order: cancel the job read from searchJob or detailJob,
 * reset the related state, then launch a coroutine whose new Job is passed along with that holder.
 * Search updates stream in per source and can seed the detail panel with early candidates. Detail
 * loading streams refreshed playback details into detail and detailVariants. A lifecycle observer
 * cancels both jobs and clears the loading flags on ON_STOP.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each helper here reads or writes exactly one state holder. Reading .value during composition
 * subscribes the caller to later writes.
 */
fun vodAppLambda3(state: MutableIntState) = state.intValue

fun vodAppLambda7(state: MutableState<Boolean>) = state.value

fun vodAppLambda8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun vodAppLambda10(state: MutableState<String>) = state.value

fun vodAppLambda14(state: MutableState<String>) = state.value

fun vodAppLambda18(state: MutableState<String>) = state.value

fun vodAppLambda22(state: MutableState<String>) = state.value

fun vodAppLambda25(state: MutableState<FeedResult?>) = state.value

fun vodAppLambda28(state: MutableState<Boolean>) = state.value

fun vodAppLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun vodAppLambda31(state: MutableState<Boolean>) = state.value

fun vodAppLambda32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun vodAppLambda34(state: MutableIntState) = state.intValue

fun vodAppLambda37(state: MutableIntState) = state.intValue

fun vodAppLambda40(state: MutableState<String>) = state.value

fun vodAppLambda43(state: MutableState<Job?>) = state.value

fun vodAppLambda46(state: MutableState<VideoDetail?>) = state.value

fun vodAppLambda49(state: MutableState<List<VideoItem>>) = state.value

fun vodAppLambda52(state: MutableState<Boolean>) = state.value

fun vodAppLambda53(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun vodAppLambda55(state: MutableState<String>) = state.value

private fun vodAppLambda58(state: MutableState<Job?>) = state.value

fun vodAppLambda61(state: MutableState<List<HistoryEntry>>) = state.value

fun vodAppLambda64(state: MutableState<Boolean>) = state.value

private fun vodAppLambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun vodAppLambda67(state: MutableState<String>) = state.value

// Stops running work when the app goes to the background.
private fun DisposableEffectScope.vodAppLambda73(
    lifecycle: Lifecycle,
    repository: CatalogRepository,
    searchJob: MutableState<Job?>,
    detailJob: MutableState<Job?>,
    searching: MutableState<Boolean>,
    detailLoading: MutableState<Boolean>
): DisposableEffectResult {
    // Only ON_STOP acts; every other event is ignored. Cancelling makes each job's finally block
    // skip its flag reset, so both loading flags are cleared here directly.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            vodAppLambda43(searchJob)?.cancel()
            vodAppLambda58(detailJob)?.cancel()
            vodAppLambda32(searching, false)
            vodAppLambda53(detailLoading, false)
            repository.invalidate()
        }
    }
    lifecycle.addObserver(observer)
    // The observer must be removed on dispose, or it stays attached to the lifecycle and keeps
    // acting on these state holders after the effect leaves composition.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

internal fun vodAppSearch(
    focusManager: FocusManager,
    repository: CatalogRepository,
    mediaStore: MediaStore,
    coroutineScope: CoroutineScope,
    searchJob: MutableState<Job?>,
    detailJob: MutableState<Job?>,
    pageTitle: MutableState<String>,
    query: MutableState<String>,
    submittedQuery: MutableState<String>,
    detail: MutableState<VideoDetail?>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    searchResults: MutableState<FeedResult?>,
    searchError: MutableState<String>,
    searching: MutableState<Boolean>,
    searchSourceCount: MutableIntState,
    searchCompletedCount: MutableIntState,
    detailVariants: MutableState<List<VideoItem>>,
    submitted: String
) {
    // Input of "  abc  " becomes "abc", and a 150-character query keeps only its first 100
    // characters. A whitespace-only query becomes blank and returns before any state changes.
    val cleanQuery = submitted.trim().take(100)
    if (cleanQuery.isBlank()) return
    // Both older jobs are cancelled first, so a stale search or detail load cannot write into the
    // state prepared for this query.
    vodAppLambda43(searchJob)?.cancel()
    vodAppLambda58(detailJob)?.cancel()
    focusManager.clearFocus()
    repository.invalidate()
    vodAppLambda15(pageTitle, "发现")
    vodAppLambda19(query, cleanQuery)
    vodAppLambda23(submittedQuery, cleanQuery)
    vodAppLambda47(detail, null)
    vodAppLambda56(detailError, "")
    vodAppLambda53(detailLoading, false)
    vodAppLambda26(searchResults, null)
    vodAppLambda41(searchError, "")
    vodAppLambda32(searching, true)
    val sources = mediaStore.sources()
    // With 5 sources of which 3 are enabled, the total starts at 3. The first update then replaces
    // it with update.totalSources.
    vodAppLambda35(searchSourceCount, sources.count { it.enabled })
    vodAppLambda38(searchCompletedCount, 0)
    vodAppLambda44(searchJob, coroutineScope.launch {
        try {
            // Each emission overwrites the whole result and the progress counters rather than
            // merging them.
            repository.searchUpdates(cleanQuery, sources).collect { update ->
                vodAppLambda26(searchResults, update.result)
                vodAppLambda38(searchCompletedCount, update.completedSources)
                vodAppLambda35(searchSourceCount, update.totalSources)
                // Seeding happens only while no detail and no variants exist. If an update has 12
                // candidates, the first 8 become variants and the first is shown with an empty
                // list. An update with no candidates leaves the list empty, so the next update
                // tries again.
                if (vodAppLambda46(detail) == null && vodAppLambda49(detailVariants).isEmpty()) {
                    val earlyCandidates = update.result.candidates.take(8)
                    vodAppLambda50(detailVariants, earlyCandidates)
                    earlyCandidates.firstOrNull()?.let { first ->
                        vodAppLambda47(detail, VideoDetail(first, emptyList()))
                        vodAppLambda53(detailLoading, true)
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrowing keeps cancellation propagating instead of letting the generic branch show
            // an error.
            throw error
        } catch (error: Exception) {
            vodAppLambda41(searchError, "搜索暂时不可用，请检查网络后重试")
        } finally {
            // coroutineContext is the launched job's context. After cancellation it is inactive,
            // and the flag is left to whoever cancelled.
            if (coroutineContext.isActive) vodAppLambda32(searching, false)
        }
    })
}

internal fun vodAppShowDetail(
    repository: CatalogRepository,
    coroutineScope: CoroutineScope,
    detailJob: MutableState<Job?>,
    detailVariants: MutableState<List<VideoItem>>,
    detail: MutableState<VideoDetail?>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    mediaStore: MediaStore,
    variants: List<VideoItem>,
    keepVariants: Boolean = false
) {
    // An empty variant list returns before any state is touched.
    val base = variants.firstOrNull() ?: return
    repository.invalidate()
    vodAppLambda58(detailJob)?.cancel()
    if (!keepVariants) vodAppLambda50(detailVariants, variants)
    // Detail is nulled here, so the null checks below reflect only this run's emissions.
    vodAppLambda47(detail, null)
    vodAppLambda56(detailError, "")
    vodAppLambda53(detailLoading, true)
    vodAppLambda59(detailJob, coroutineScope.launch {
        try {
            val enabledSources = mediaStore.sources()
            // When the variant list is kept, refresh only from the item's own source.
            val refreshSources = if (keepVariants) enabledSources.filter { it.id == base.sourceId } else enabledSources
            val latest = repository.freshPlaybackDetails(base, refreshSources)
            // Every emission replaces variants and detail and ends the loading state, so the first
            // usable result appears without waiting for the flow to finish.
            latest.collect { current ->
                vodAppLambda50(detailVariants, current.variants)
                vodAppLambda47(detail, current)
                vodAppLambda53(detailLoading, false)
            }
            // Still null here means the flow completed without emitting.
            if (vodAppLambda46(detail) == null) {
                vodAppLambda56(detailError, "启用的片源暂时无法提供此节目的播放列表，请稍后重试")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure after at least one emission keeps the shown detail and sets no error.
            if (vodAppLambda46(detail) == null) {
                vodAppLambda56(detailError, "片源暂时不可用，请检查网络后重试")
            }
        } finally {
            // As in the search job, the flag is reset only if this job was not cancelled.
            if (coroutineContext.isActive) vodAppLambda53(detailLoading, false)
        }
    })
}
