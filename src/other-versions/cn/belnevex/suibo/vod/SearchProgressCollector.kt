/*
 * Copies each search progress update into Compose state: the results and the completed and total
 * source counts. While a detail is open or loading, matching programme variants from the results
 * accumulate across emissions.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SearchProgressCollector(
    private val searchResultsState: MutableState<FeedResult>,
    private val searchCompletedCountState: MutableIntState,
    private val searchSourceCountState: MutableIntState,
    private val detailState: MutableState<VideoDetail?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val variantsState: MutableState<List<VideoItem>>
) : FlowCollector<FeedProgress> {
    override suspend fun emit(progress: FeedProgress) {
        setSearchResults(searchResultsState, progress.result)
        setSearchCompletedCount(searchCompletedCountState, progress.completed)
        setSearchSourceCount(searchSourceCountState, progress.total)
        // Variants are only collected while a detail is shown or loading
        val currentItem = when {
            // Prefer the shown detail's item; while it is still loading, fall back to the first
            // known variant, and a null here skips merging.
            readDetail(detailState) != null || isDetailLoading(detailLoadingState) ->
                readDetail(detailState)?.item ?: readVariants(variantsState).firstOrNull()
            else -> null
        }
        currentItem?.let { item ->
            val variants = progress.result.items.filter {
                sameProgramme(it, item)
            }
            // Existing variants come first, so distinctBy keeps the earlier entry when a key
            // repeats.
            val mergedVariants = (readVariants(variantsState) + variants).distinctBy { it.key }
            writeVariants(variantsState, mergedVariants)
        }
    }
}
