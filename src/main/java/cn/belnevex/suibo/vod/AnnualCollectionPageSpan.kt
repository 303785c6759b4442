package cn.belnevex.suibo.vod

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Adapts the per-item span lambda to the index-based form used by the lazy grid. */
internal class AnnualCollectionPageSpan(
    private val span: LazyGridItemSpanScope.(VideoItem) -> GridItemSpan,
    private val items: List<VideoItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * span runs with the grid's span scope as receiver, so it can read the grid's line span
     * values.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
