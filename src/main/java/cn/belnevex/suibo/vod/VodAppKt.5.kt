/*
 * Gives each Compose state used by the screens a one-line read or write function, and adds three
 * flows that change the shared source list. syncList and saveSources both put a list into the
 * sources state and then run the caller's syncList callback, in that order. saveSources writes
 * only after the store accepts the list and otherwise reports through status. subscribeAction
 * raises the subscribing flag, imports a URL in a coroutine, reloads sources from the store, then
 * lowers the flag. formatUpdate turns an epoch-millisecond stamp into a short label.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// State readers and writers for the screens, plus source saving and subscription helpers.

internal fun readSources(sources: MutableState<List<MediaSource>>): List<MediaSource> = sources.value

internal fun readSourceUrl(sourceUrl: MutableState<String>): String = sourceUrl.value

private fun readSubscribing(subscribing: MutableState<Boolean>): Boolean = subscribing.value

internal fun writeSubscribing(subscribing: MutableState<Boolean>, value: Boolean) {
    subscribing.value = value
}

private fun readSubscribeError(subscribeError: MutableState<String>): String = subscribeError.value

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readEditing(editing: MutableState<Boolean>): Boolean = editing.value

internal fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

internal fun readDraftUrl(draftUrl: MutableState<String>): String = draftUrl.value

internal fun readDraftName(draftName: MutableState<String>): String = draftName.value

private fun readStatus(status: MutableState<String>): String = status.value

private fun readConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun writeConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

/**
 * Takes the list from the store rather than from memory, so the sources state matches what the
 * store returns before the callback lets dependent views rebuild.
 */
internal fun syncList(store: MediaStore, syncList: () -> Unit, sources: MutableState<List<MediaSource>>) {
    writeSources(sources, store.sources())
    syncList()
}

internal fun saveSources(
    store: MediaStore,
    syncList: () -> Unit,
    sources: MutableState<List<MediaSource>>,
    status: MutableState<String>,
    next: List<MediaSource>,
) {
    // runCatching catches any exception from setSources; on failure neither the sources state nor
    // the callback is touched, so the screen keeps the previous list.
    runCatching { store.setSources(next) }.onSuccess {
        writeSources(sources, next)
        syncList()
        // Clearing status removes an earlier save-failure message once a save succeeds.
        writeStatus(status, "")
    }.onFailure {
        // Only the status text changes here; the rejected list is not kept anywhere in state.
        writeStatus(status, "片源设置未能保存，请重试")
    }
}

private fun subscribeAction(
    scope: CoroutineScope,
    subscribing: MutableState<Boolean>,
    subscribeError: MutableState<String>,
    subscriptions: CmsSubscriptions,
    sources: MutableState<List<MediaSource>>,
    store: MediaStore,
    syncList: () -> Unit,
    sourceUrl: MutableState<String>,
) {
    // Both writes happen before the coroutine starts, so the busy flag and the cleared error show
    // at once.
    writeSubscribing(subscribing, true)
    writeSubscribeError(subscribeError, "")
    scope.launch {
        // The URL is read when the coroutine runs, not when the action is invoked.
        subscriptions.import(readSourceUrl(sourceUrl))
            .onSuccess {
                // Sources are read back from the store instead of taken from the import result, so
                // the list shows what the store now holds.
                writeSources(sources, store.sources())
                syncList()
                // The URL field is cleared only on success, so a failed URL stays in place to be
                // corrected.
                writeSourceUrl(sourceUrl, "")
            }
            .onFailure { writeSubscribeError(subscribeError, it.message.orEmpty()) }
        // Runs after whichever branch of the Result chain ran, ending the subscribing state for
        // both outcomes.
        writeSubscribing(subscribing, false)
    }
}

private fun formatUpdate(updatedAtMillis: Long): String {
    // Zero or negative stamps mean no known update time and give an empty label.
    if (updatedAtMillis <= 0L) return ""
    // A new formatter is built per call, so no SimpleDateFormat instance is shared between
    // callers; the pattern gives two-digit month-day and 24-hour time in the default time zone.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    return formatter.format(Date(updatedAtMillis))
}

internal fun sameProgramme(candidate: VideoItem, target: VideoItem): Boolean = ProgrammeIdentity.same(candidate, target)

/**
 * Int states are written through intValue, which avoids boxing the number.
 */
private fun setTabIndex(tabIndex: MutableIntState, value: Int) {
    tabIndex.intValue = value
}

internal fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

internal fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

internal fun setSortKey(sortKey: MutableState<String>, value: String) {
    sortKey.value = value
}

internal fun setRegion(region: MutableState<String>, value: String) {
    region.value = value
}

internal fun setFeedResult(feedResult: MutableState<FeedResult>, result: FeedResult) {
    feedResult.value = result
}

internal fun setPageIndex(pageIndex: MutableIntState, value: Int) {
    pageIndex.intValue = value
}

internal fun setScrollIndex(scrollIndex: MutableIntState, value: Int) {
    scrollIndex.intValue = value
}

private fun setLoadError(loadError: MutableState<String>, value: String) {
    loadError.value = value
}

/**
 * Unlike setRefreshJob, this setter takes a non-null Job, so the active job cannot be cleared
 * through it.
 */
private fun setActiveJob(activeJob: MutableState<Job?>, value: Job) {
    activeJob.value = value
}

internal fun setDetail(detail: MutableState<VideoDetail?>, value: VideoDetail?) {
    detail.value = value
}

internal fun setVariants(variants: MutableState<List<VideoItem>>, value: List<VideoItem>) {
    variants.value = value
}

private fun setNotice(notice: MutableState<String>, value: String) {
    notice.value = value
}

private fun setRefreshJob(refreshJob: MutableState<Job?>, value: Job?) {
    refreshJob.value = value
}

private fun setHistory(history: MutableState<List<HistoryEntry>>, value: List<HistoryEntry>) {
    history.value = value
}

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

internal fun setGridColumns(gridColumns: MutableIntState, value: Int) {
    gridColumns.intValue = value
}

private fun setDetailTab(detailTab: MutableIntState, value: Int) {
    detailTab.intValue = value
}

private fun setSelectedSource(selectedSource: MutableIntState, value: Int) {
    selectedSource.intValue = value
}

/**
 * Private, so in this file only syncList, saveSources and subscribeAction replace the source list.
 */
private fun writeSources(sources: MutableState<List<MediaSource>>, value: List<MediaSource>) {
    sources.value = value
}

internal fun writeSourceUrl(sourceUrl: MutableState<String>, value: String) {
    sourceUrl.value = value
}

internal fun writeSubscribeError(subscribeError: MutableState<String>, value: String) {
    subscribeError.value = value
}

internal fun writeDraftUrl(draftUrl: MutableState<String>, value: String) {
    draftUrl.value = value
}

internal fun writeDraftName(draftName: MutableState<String>, value: String) {
    draftName.value = value
}

internal fun writeStatus(status: MutableState<String>, value: String) {
    status.value = value
}
