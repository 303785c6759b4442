/*
 * Maps each grid index to its item's poster and gives the poster a click action that reports that
 * item to onPick.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Renders the poster of the grid item at the given index. */
internal class AnnualCollectionItem(
    private val items: List<VideoItem>,
    private val onPick: (VideoItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // remember keyed on onPick and item keeps the same action object across recompositions
        // until either changes.
        CollectionPoster(item, Modifier.fillMaxWidth(), remember(onPick, item) { AnnualCollectionPickAction(onPick, item) })
    }
}
