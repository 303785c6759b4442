/*
 * Shows the watch history as a date-grouped list that plays an entry on tap or, in edit mode,
 * selects entries for deletion. historyGroups buckets entries by their last update time against a
 * remembered current date, which a midnight loop refreshes so the grouping moves forward over
 * time. Selection holds entry item keys; it is pruned whenever the entries change and is cleared
 * on leaving edit mode. A deletion passes the selected keys to onDelete only after the user
 * confirms the dialog.
 */
package cn.belnevex.suibo.vod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Sorts entries newest first and puts each into one of three date buckets, then returns them in a
 * fixed order, skipping empty ones. Dates on or after now count as today. "近一周" covers the six
 * days before that, so with now on the 10th an entry from the 4th lands there and one from the 3rd
 * goes to "更早".
 */
fun historyGroups(entries: List<HistoryEntry>, now: LocalDate = LocalDate.now(),
                  zone: ZoneId = ZoneId.systemDefault()): List<Pair<String, List<HistoryEntry>>> {
  val groups = linkedMapOf<String, MutableList<HistoryEntry>>()
  for (e in entries.sortedByDescending { it.updatedAt }) {
    val date = Instant.ofEpochMilli(e.updatedAt).atZone(zone).toLocalDate()
    val label = when {
      !date.isBefore(now) -> "今天"
      !date.isBefore(now.minusDays(6)) -> "近一周"
      else -> "更早"
    }
    groups.getOrPut(label) { mutableListOf() }.add(e)
  }
  // The fixed list sets the group order; the order the map was filled in does not matter.
  return listOf("今天", "近一周", "更早").mapNotNull { label -> groups[label]?.let { label to it } }
}

@Composable
fun HistoryManager(entries: List<HistoryEntry>,
                   onPlay: (HistoryEntry) -> Unit,
                   onDelete: (Set<String>) -> Unit) {
  var editing by remember { mutableStateOf(false) }
  var selected by remember { mutableStateOf(emptyList<String>().toSet()) }
  var confirming by remember { mutableStateOf(false) }
  var today by remember { mutableStateOf(LocalDate.now()) }
  val listState = rememberLazyListState()
  // Refresh the current date after each midnight so the grouping stays correct.
  LaunchedEffect(Unit) {
    while (true) {
      today = LocalDate.now()
      val now = ZonedDateTime.now()
      val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
      val delayMs = Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1_000)
      delay(delayMs)
    }
  }
  // Drops selected keys whose entries are gone, so the counts and allSelected only cover entries
  // that still exist.
  LaunchedEffect(entries) { selected = selected.intersect(entries.map { it.state.detail.item.key }.toSet()) }

  // Back leaves edit mode only while editing; otherwise the system handles it.
  BackHandler(enabled = editing) {
    editing = false
    selected = emptySet()
    confirming = false
  }

  Column(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text("观看历史", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
      // Stays enabled while editing, so edit mode can still be left after the list has become
      // empty.
      TextButton(onClick = { editing = !editing; selected = emptySet() }, enabled = entries.isNotEmpty() || editing) {
        Text(if (editing) "取消" else "编辑")
      }
    }

    LazyColumn(
      modifier = Modifier.weight(1f),
      state = listState,
      contentPadding = PaddingValues(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      if (entries.isEmpty()) item { Text("暂无观看历史") }
      historyGroups(entries, today).forEach { (g, items) ->
        item(key = "group-$g") { Text(g, style = MaterialTheme.typography.titleMedium) }
        // Each entry's item key is its lazy-list key, so item keys must be unique across all
        // groups. The "group-" prefix keeps group headers from using a plain entry key.
        items(items.size, key = { items[it].state.detail.item.key }) { index ->
          val e = items[index]
          val st = e.state
          val key = st.detail.item.key
          val episodeName = st.detail.lines.firstOrNull()?.episodes?.firstOrNull()?.name.orEmpty()
          // In edit mode a tap toggles this entry's selection; otherwise it starts playback.
          Row(Modifier.fillMaxWidth().clickable { if (editing) selected = if (key in selected) selected - key else selected + key else onPlay(e) },
            verticalAlignment = Alignment.CenterVertically) {
            if (editing) {
              Checkbox(key in selected, onCheckedChange = { selected = if (key in selected) selected - key else selected + key })
            }
            Poster(st.detail.item.cover, st.detail.item.title, Modifier.width(64.dp).aspectRatio(0.7f))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
              Text(st.detail.item.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
              // Negative positions are clamped to zero. For example, 125000 ms becomes 125 s,
              // which shows as "2:05".
              val seconds = st.positionMs.coerceAtLeast(0) / 1_000
              val progress = "$episodeName · 看到 ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
              Text(progress, style = MaterialTheme.typography.bodySmall)
              val time = Instant.ofEpochMilli(e.updatedAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
              Text(time, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
          }
        }
      }
    }

    if (editing) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // Comparing sizes is enough here because selected only ever holds keys of current entries.
      val allSelected = entries.isNotEmpty() && selected.size == entries.size
      TextButton(onClick = { selected = if (allSelected) emptySet() else entries.map { it.state.detail.item.key }.toSet() }) { Text(if (allSelected) "取消全选" else "全选") }
      Spacer(Modifier.weight(1f))
      TextButton(onClick = { confirming = true }, enabled = selected.isNotEmpty()) { Text("删除（${selected.size}）") }
    }
  }

  // Confirming sends the current selection to onDelete first, then clears it and leaves edit mode.
  if (confirming) AlertDialog(onDismissRequest = { confirming = false },
    confirmButton = { TextButton(onClick = { onDelete(selected); confirming = false; selected = emptySet(); editing = false }) { Text("删除") } },
    dismissButton = { TextButton(onClick = { confirming = false }) { Text("取消") } },
    title = { Text("删除历史") }, text = { Text("删除选中的 ${selected.size} 条观看记录？") })
}
