/*
 * Renders one watch-history row: an optional selection checkbox, a poster, the title, an episode
 * name with the saved position, and the last-update time. Taps and checkbox changes write to the
 * shared editing and selected states, which the caller owns and reads back; outside edit mode a
 * tap hands the entry to onPlay. Selection is tracked by the detail's item key, so entries sharing
 * a key are selected together.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class HistoryItemContent(
    private val items: List<HistoryEntry>,
    private val onPlay: (HistoryEntry) -> Unit,
    private val editing: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Called once per lazy-list index; index must be within items, or the lookup throws.
        val entry = items[index]
        val state = entry.state
        val detail = state.detail
        val itemKey = detail.item.key
        val line = detail.lines.firstOrNull()
        // Shows the first episode of the first line, falling back to an empty string when either
        // list is empty.
        val episodeName = line?.episodes?.firstOrNull()?.name.orEmpty()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // In edit mode a tap toggles the selection, otherwise it plays the entry
                    if (editing.value) {
                        // A new set is assigned instead of mutating in place, so the state change
                        // is observed and rows recompose.
                        selected.value = if (itemKey in selected.value) {
                            selected.value - itemKey
                        } else {
                            selected.value + itemKey
                        }
                    } else {
                        onPlay(entry)
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (editing.value) {
                // Sets membership from the checked flag rather than toggling, so a repeated
                // callback cannot invert it.
                Checkbox(
                    checked = selected.value.contains(itemKey),
                    onCheckedChange = { checked ->
                        selected.value = if (checked) selected.value + itemKey else selected.value - itemKey
                    }
                )
            }
            Poster(
                url = detail.item.cover,
                title = detail.item.title,
                modifier = Modifier
                    .width(64.dp)
                    .aspectRatio(0.7f)
            )
            // Weight gives the text column whatever width the checkbox and the 64dp poster leave.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(
                    text = detail.item.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                val progressText = buildString {
                    append(episodeName)
                    append(" · 看到 ")
                    // Negative positions show as 0:00; 125500 ms becomes 125 s and prints "2:05",
                    // and minutes are never folded into hours, so 3725000 ms prints "62:05".
                    val positionSeconds = state.positionMs.coerceAtLeast(0L) / 1000
                    append("${positionSeconds / 60}:${(positionSeconds % 60).toString().padStart(2, '0')}")
                }
                Text(text = progressText, style = MaterialTheme.typography.bodySmall)
                // updatedAt is read as epoch milliseconds and shown in the device zone without a
                // year.
                val timeText = Instant.ofEpochMilli(entry.updatedAt)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                Text(
                    text = timeText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
