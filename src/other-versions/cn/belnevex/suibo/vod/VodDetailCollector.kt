/*
 * Adds each fetched detail's item to the variant list, but only the first detail is shown and
 * clears the loading flag; later ones only add variants.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class VodDetailCollector(
    private val variantsState: MutableState<List<VideoItem>>,
    private val detailState: MutableState<VideoDetail?>,
    private val detailLoadingState: MutableState<Boolean>
) : FlowCollector<VideoDetail> {
    override suspend fun emit(detail: VideoDetail) {
        // On a duplicate key the existing variant is kept, since distinctBy keeps the first
        // occurrence.
        val mergedVariants = (readVariants(variantsState) + detail.item).distinctBy { it.key }
        writeVariants(variantsState, mergedVariants)
        if (readDetail(detailState) == null) {
            writeDetail(detailState, detail)
            setDetailLoading(detailLoadingState, false)
        }
    }
}
