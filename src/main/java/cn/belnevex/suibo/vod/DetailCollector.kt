/*
 * Merges each emitted detail's item into the variant list; only the first emission sets the detail
 * and ends loading.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class DetailCollector(
    private val variantsState: MutableState<List<VideoItem>>,
    private val detailState: MutableState<VideoDetail?>,
    private val detailLoadingState: MutableState<Boolean>
) : FlowCollector<VideoDetail> {
    override suspend fun emit(value: VideoDetail) {
        // 将详情条目并入剧集源
        variantsState.value = (variantsState.value + value.item).distinctBy { it.key }
        // 首个详情到达时设置详情并结束加载
        if (detailState.value == null) {
            detailState.value = value
            detailLoadingState.value = false
        }
    }
}
