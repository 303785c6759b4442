/*
 * Shows the live channel list. The composable first fills the list from the LiveCatalog cache,
 * then refreshes it, and draws the channels under one header per group. Loading runs in a
 * LaunchedEffect keyed on a click counter, so pressing the update button restarts the load. The
 * status line, spinner and empty hint are chosen from three things: the channel list, the
 * refreshing flag and the message. Tapping a row passes the channel id to
 * VideoPlayerActivity.openLive.
 */
package cn.belnevex.suibo.live

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belnevex.suibo.vod.VideoPlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LivePage() {
    val context = LocalContext.current
    // The catalog is remembered, so recomposition reuses it, and it is built from the application
    // context rather than the activity context.
    val catalog = remember { LiveCatalog(context.applicationContext) }
    var channels by remember { mutableStateOf(emptyList<LiveChannel>()) }
    var refreshing by remember { mutableStateOf(true) }
    // This counter only serves as the effect key. Its first value runs the initial load, and each
    // increment relaunches the effect.
    var clickCount by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }

    LaunchedEffect(clickCount) {
        refreshing = true
        message = ""
        // 先显示缓存，不让用户看到空列表
        if (channels.isEmpty()) channels = withContext(Dispatchers.IO) { catalog.cached() }
        try {
            // A refresh can report failure through lastRefreshSuccessful without throwing. In that
            // case the message depends on whether the returned list is empty.
            channels = catalog.refresh()
            if (!catalog.lastRefreshSuccessful) {
                message = if (channels.isEmpty()) "暂时无法获取频道，请重试" else "更新未完成，已保留原有频道"
            }
        } catch (e: CancellationException) {
            // 协程被取消时继续抛出，不当作刷新失败
            throw e
        } catch (_: Exception) {
            // Here channels still holds whatever it had before the refresh, either cached or
            // earlier data, so that decides which message appears.
            message = if (channels.isNotEmpty()) "更新未完成，已保留原有频道" else "暂时无法获取频道，请重试"
        } finally {
            // The flag is cleared in finally, so it is reset even when the coroutine is cancelled.
            refreshing = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (refreshing) "正在更新频道" else "${channels.size} 个频道",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
            // The button is disabled while loading, so the effect key cannot change in the middle
            // of a refresh.
            TextButton(onClick = { clickCount++ }, enabled = !refreshing) { Text("更新") }
        }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        if (channels.isEmpty() && refreshing) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // The empty hint only appears when no error message already explains the empty list.
        if (channels.isEmpty() && !refreshing && message.isEmpty()) {
            Text("暂无可用频道，请更新后重试", modifier = Modifier.padding(vertical = 24.dp))
        }

        LazyColumn(Modifier.weight(1f)) {
            // groupBy keeps groups in the order they first appear and keeps channel order within
            // each group. Group keys and channel ids share one LazyColumn, so every key must be
            // unique across the whole list.
            channels.groupBy { it.group }.forEach { (group, items) ->
                item(key = "group-$group") {
                    Text(
                        group,
                        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                        fontSize = 22.sp,
                        fontFamily = FontFamily.Serif
                    )
                }
                items(items, key = { it.id }) { channel ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { VideoPlayerActivity.openLive(context, channel.id) }
                            .heightIn(min = 56.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(channel.name, modifier = Modifier.weight(1f), fontSize = 17.sp)
                        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 24.sp)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}
