/*
 * Shows every watch-history entry except the first as a horizontally scrolling row of cards sized
 * from the available width, passing each card the play callback and the shared removal state.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.DiscoverHistoryContent(
    entries: List<HistoryEntry>,
    onPlay: (HistoryEntry) -> Unit,
    removing: MutableState<HistoryEntry?>,
) {
    // For example, 360dp of width gives cards about 104dp wide; the width is clamped between 86dp
    // and 142dp.
    val continueCardWidth = (maxWidth / 3.45f).coerceIn(86.dp, 142.dp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        itemsIndexed(entries.drop(1), key = { _, entry -> entry.state.detail.item.key }) { _, entry ->
            DiscoverHistoryItem(entry, continueCardWidth, onPlay, removing)
        }
    }
}
