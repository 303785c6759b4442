/*
 * Adapts a per-item span function, run in the grid's span scope, into one that takes the scope and
 * an index.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class VideoGridItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws instead of yielding a default span.
        return scope.span(items[index])
    }
}
