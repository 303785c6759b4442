/*
 * Builds two pieces for the video screens: a centred empty-state message with one action button,
 * and an adaptive poster grid. In the grid, a header row comes first, then the items, then at most
 * one footer control. A preview mode caps the grid at ten items and hands control back through
 * onFooterClick. A detail mode pages locally in steps of twenty. A null footerLabel turns off both
 * caps.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmptyPage(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 42.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 24.sp)
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = onAction, shape = RoundedCornerShape(4.dp)) {
            Text(actionLabel)
        }
    }
}

@Composable
fun VideoGrid(
    items: List<VideoItem>,
    title: String,
    itemKey: (VideoItem) -> String,
    footerLabel: String? = null,
    showAll: Boolean = false,
    onFooterClick: () -> Unit = {},
    onClick: (VideoItem) -> Unit,
) {
    // Number of items shown in the expanded view; reset when the footer or mode changes.
    var detailCount by remember(footerLabel, showAll) { mutableIntStateOf(20) }
    // With a footer, preview shows the first 10 items and detail shows the first detailCount. take
    // never fails on a shorter list, so 7 items show 7 in either mode.
    val shown = if (footerLabel == null) items else items.take(if (showAll) detailCount else 10)
    // Separate states let each mode keep its own scroll position when showAll flips.
    val posterState = rememberLazyGridState()
    val detailState = rememberLazyGridState()
    val gridState = if (showAll) detailState else posterState
    LazyVerticalGrid(
        columns = GridCells.Adaptive(102.dp),
        state = gridState,
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title.isNotBlank()) {
            // Spanning maxLineSpan keeps the title on its own full-width row, whatever column
            // count the adaptive cells produce.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 8.dp))
            }
        }
        // Keys must be unique within the grid, as lazy layouts require. itemKey only reaches
        // VideoTile.
        items(shown, key = { it.key }) { video ->
            VideoTile(video, { itemKey(video) }, onClick)
        }
        // The footer appears only when preview actually hides items, so exactly 10 items give no
        // footer.
        if (footerLabel != null && !showAll && items.size > 10) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VideoGridFooter(onFooterClick)
            }
        }
        if (footerLabel != null && showAll && items.size > detailCount) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Each click adds 20. With 45 items, the count goes 20, 40, 60, and the button
                // disappears at 60, when nothing is left hidden.
                TextButton(onClick = { detailCount += 20 }) { Text("加载更多") }
            }
        }
    }
}
