/*
 * Renders the video app's root screen state and routes the system back key through it. The state
 * lives in remembered MutableState holders inside VodApp, and the private helpers receive those
 * holders as parameters and change them directly rather than returning values. Loads are tracked
 * as Job handles in the feed and detail job holders, so closing a detail, starting playback or
 * clearing the search cancels them before resetting state. removeHistory runs the store deletion
 * on the IO dispatcher and publishes the resulting list back into state. NavGlyph draws the
 * navigation icons by index, and Loading shows a spinner with a label.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.collections.emptyList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun VodApp(store: MediaStore) {
    // Each holder is created once per composition through remember, so values survive
    // recomposition but start over if VodApp leaves the composition and returns.
    val feed = remember { mutableStateOf<FeedResult?>(null) }
    val detail = remember { mutableStateOf<VideoDetail?>(null) }
    val items = remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val playerOpen = remember { mutableStateOf(false) }
    val keyword = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // The running feed and detail loads are kept here so that back handling and play can cancel
    // them.
    val feedJob = remember { mutableStateOf<Job?>(null) }
    val detailJob = remember { mutableStateOf<Job?>(null) }

    // Back closes the open detail first, then clears the search, otherwise returns to the discover tab
    BackHandler(enabled = true) {
        // Only the first matching branch runs, so one press undoes one layer: with a detail open
        // and a keyword set, the first press closes the detail, the second clears the keyword, and
        // the third sets the title.
        when {
            detail.value != null || playerOpen.value || query.value.isNotBlank() -> {
                closeDetail(detailJob, detail, items, query, playerOpen)
            }
            keyword.value.isNotBlank() -> {
                // Cancelling the feed load and resetting loading, keyword, feed and hint together
                // puts the search back to its initial empty values.
                feedJob.value?.cancel()
                loading.value = false
                keyword.value = ""
                feed.value = null
                hint.value = ""
            }
            else -> title.value = "发现"
        }
    }
}

private fun closeDetail(
    detailJob: MutableState<Job?>,
    detail: MutableState<VideoDetail?>,
    items: MutableState<List<VideoItem>>,
    query: MutableState<String>,
    playerOpen: MutableState<Boolean>,
) {
    // The detail load is cancelled before its state is reset, and the items list and query are
    // emptied along with the detail.
    detailJob.value?.cancel()
    detail.value = null
    items.value = emptyList()
    query.value = ""
    playerOpen.value = false
}

private fun play(
    localFocusManager: FocusManager,
    context: Context,
    feedJob: MutableState<Job?>,
    detailJob: MutableState<Job?>,
    playerOpen: MutableState<Boolean>,
    query: MutableState<String>,
    playback: PlaybackState,
) {
    // Focus is dropped and both loads are cancelled before the player opens, so nothing in this
    // screen keeps working in the background.
    localFocusManager.clearFocus()
    feedJob.value?.cancel()
    detailJob.value?.cancel()
    playerOpen.value = false
    query.value = ""
    // The player is always handed playback with ready forced to true, whatever value the caller
    // passed.
    VideoPlayerActivity.open(context, playback.copy(ready = true))
}

private fun removeHistory(
    scope: CoroutineScope,
    store: MediaStore,
    history: MutableState<List<HistoryEntry>>,
    message: MutableState<String>,
    keys: Set<String>,
) {
    // The coroutine runs in the caller's scope, and only the delete itself moves to the IO
    // dispatcher; history is assigned after withContext returns.
    scope.launch {
        try {
            val entries =
                withContext(Dispatchers.IO) { removeHistoryEntries(store, keys) }
            history.value = entries
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends normally; any other failure leaves
            // history unchanged and only sets the message.
            if (e is CancellationException) {
                throw e
            } else {
                message.value = "删除未完成，请重试"
            }
        }
    }
}

@Composable
private fun NavGlyph(i: Int) {
    val color = LocalContentColor.current
    // All coordinates are fractions of the canvas width, so the glyph scales with the 23dp square.
    Canvas(modifier = Modifier.size(23.dp)) {
        val stroke = 1.6.dp.toPx()
        val size = size.width
        // Index 0 draws a circle around a filled triangle, 1 a circle with two hands, 3 a rounded
        // rectangle over a short bar, and any other index a ring with eight spokes.
        when (i) {
            0 -> {
                // A radius of 0.43 keeps the stroke inside the canvas: on 23dp it is about 9.9dp,
                // plus half the 1.6dp stroke is 10.7dp, under the 11.5dp half-width.
                drawCircle(color = color, radius = size * .43f, style = Stroke(stroke))
                Path().apply {
                    moveTo(size * .43f, size * .31f)
                    lineTo(size * .7f, size * .5f)
                    lineTo(size * .43f, size * .69f)
                    close()
                }.also { drawPath(path = it, color = color) }
            }
            1 -> {
                drawCircle(color = color, radius = size * .43f, style = Stroke(stroke))
                drawLine(color, start = Offset(size * .5f, size * .22f), end = Offset(size * .5f, size * .52f), strokeWidth = stroke)
                drawLine(color, start = Offset(size * .5f, size * .52f), end = Offset(size * .71f, size * .64f), strokeWidth = stroke)
            }
            3 -> {
                drawRoundRect(color = color, topLeft = Offset(size * .06f, size * .18f), size = Size(size * .88f, size * .62f), cornerRadius = CornerRadius(size * .08f), style = Stroke(stroke))
                drawLine(color, start = Offset(size * .33f, size * .96f), end = Offset(size * .67f, size * .96f), strokeWidth = stroke)
            }
            else -> {
                drawCircle(color = color, radius = size * .15f, style = Stroke(stroke))
                drawCircle(color = color, radius = size * .34f, style = Stroke(stroke))
                val inner = size * .35f
                val outer = size * .48f
                val center = size * .5f
                repeat(8) {
                    // it times π/4 spaces the eight spokes 45 degrees apart, starting at the
                    // right-hand side.
                    val angle = Math.PI * it / 4
                    drawLine(
                        color,
                        start = Offset(center + (kotlin.math.cos(angle) * inner).toFloat(), center + (kotlin.math.sin(angle) * inner).toFloat()),
                        end = Offset(center + (kotlin.math.cos(angle) * outer).toFloat(), center + (kotlin.math.sin(angle) * outer).toFloat()),
                        strokeWidth = stroke,
                    )
                }
            }
        }
    }
}

@Composable
private fun Loading(label: String) {
    // The column spans the full width and centers the spinner and label, with 52dp of padding
    // above and below.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 52.dp),
        Arrangement.Top,
        Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        Spacer(Modifier.height(14.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}
