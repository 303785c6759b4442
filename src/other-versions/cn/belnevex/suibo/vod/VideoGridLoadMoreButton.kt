/*
 * Full-width grid button that grows the caller's page size state, so the grid can render more of
 * its items.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.VideoGridLoadMoreButton(pageSize: MutableIntState) {
    // Each press shows 20 more items
    val loadMore = remember(pageSize) {
        {
            // Adds to the current value rather than setting a fixed one, so starting from 20, two
            // presses give 60.
            videoGridSetPageSize(pageSize, videoGridPageSize(pageSize) + 20)
        }
    }
    TextButton(
        onClick = loadMore,
        modifier = Modifier.fillMaxWidth()
    ) { loadMoreLabel() }
}
