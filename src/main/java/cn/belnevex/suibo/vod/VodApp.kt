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
import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow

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

internal fun closeDetail(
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

internal fun play(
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
    // The player is always handed playback with playWhenReady forced to true, whatever value the
    // caller passed.
    VideoPlayerActivity.open(context, playback.copy(playWhenReady = true))
}

internal fun removeHistory(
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
internal fun Loading(label: String) {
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

/*
 * Renders the detail screen for one video: the poster and metadata header, a play or resume
 * button, an HTML-stripped description, source and line pickers, and a paged episode grid. The
 * selected line index, episode order and number of visible episodes are Compose state local to
 * this page. Only the episode order is also written back to MediaStore, so it carries over to
 * later visits. Source changes go out through onSource, and every playback request goes out
 * through onPlay as a PlaybackState built from the current detail and line.
 */

/**
 * Takes the loaded detail, other VideoItems for the same title (used as alternative sources), and
 * an optional history entry used to preselect a line and offer resume.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailPage(
    detail: VideoDetail,
    variants: List<VideoItem>,
    entry: HistoryEntry?,
    onSource: (VideoItem) -> Unit,
    onPlay: (PlaybackState) -> Unit,
) {
    // Keyed on the item key, so switching to another title starts again from the saved line
    // instead of keeping the old index.
    var lineIndex by remember(detail.item.key) {
        // The saved line index is clamped into range, so a saved 5 with three lines becomes 2.
        // With no lines, coerceAtLeast(0) turns the bound from -1 into 0, because coerceIn throws
        // when its maximum is below its minimum.
        mutableIntStateOf(entry?.state?.lineIndex?.coerceIn(0, (detail.lines.size - 1).coerceAtLeast(0)) ?: 0)
    }
    val line = detail.lines.getOrNull(lineIndex)
    val count = line?.episodes?.size ?: 0
    val context = LocalContext.current
    val mediaStore = remember(context) { MediaStore(context) }
    // Read from the store once per composition lifetime; the toggle below updates both this state
    // and the stored preference.
    var newestFirst by remember { mutableStateOf(mediaStore.newestEpisodesFirst) }
    // Keyed on both item and line, so changing either resets paging to the first 60 episodes.
    var shownCount by remember(detail.item.key, lineIndex) { mutableIntStateOf(60) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        Row(Modifier.padding(top = 12.dp, bottom = 22.dp)) {
            Poster(detail.item.cover, detail.item.title, Modifier.width(110.dp).aspectRatio(0.7f))
            Spacer(Modifier.width(18.dp))
            Column {
                Text(
                    detail.item.title,
                    fontFamily = Serif,
                    fontSize = 27.sp,
                    lineHeight = 34.sp,
                )
                // Blank year, area or type fields are dropped before joining, so no empty entries
                // appear between the separators.
                Text(
                    listOf(detail.item.year, detail.item.area, detail.item.typeName)
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                    Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                Text(
                    detail.item.remarks,
                    Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // The platform row is shown only when CatalogRules returns a non-blank label for
                // the title.
                CatalogRules.platformLabel(detail.item.title).takeIf(String::isNotBlank)?.let { platform ->
                    Text(
                        "播出平台 · $platform",
                        Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        val playback = entry?.state
        // The saved episode is matched by name on the currently selected line.
        val history = playback?.detail?.lines?.getOrNull(playback.lineIndex)?.episodes?.getOrNull(playback.episodeIndex)
        // Yields -1 when there is no line, no history episode, or no episode of that name on this
        // line.
        val resumeIndex = line?.episodes?.indexOfFirst { it.name == history?.name } ?: -1
        // Resume applies only when the saved episode was found on the current line; otherwise
        // playback starts at episode 0 from position 0.
        val resume = playback?.takeIf { resumeIndex >= 0 }
        val playAction = {
            onPlay(
                PlaybackState(
                    detail,
                    if (resume == null) 0 else resumeIndex,
                    lineIndex,
                    resume?.positionMs ?: 0L,
                ),
            )
        }
        // A found episode with position 0 still resumes at that episode, but the label says plain
        // play. The line is non-null here because resume is only set when resumeIndex is 0 or
        // more, which needs the line's episodes.
        val resumeLabel = if (resume != null && resume.positionMs > 0L) {
            "继续播放 · ${line!!.episodes[resumeIndex].name}"
        } else {
            "立即播放"
        }
        Button(
            onClick = playAction,
            Modifier.fillMaxWidth().height(50.dp),
            enabled = line?.episodes?.isNotEmpty() == true,
            shape = RoundedCornerShape(4.dp),
        ) { Text(resumeLabel) }
        // Html.fromHtml turns the markup into plain text. Remembering it by the description string
        // skips reparsing on every recomposition.
        val description = remember(detail.item.description) {
            Html.fromHtml(detail.item.description, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        }
        if (description.isNotBlank()) {
            Spacer(Modifier.height(22.dp))
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 24.sp,
            )
        }
        Spacer(Modifier.height(22.dp))
        HorizontalDivider()
        Spacer(Modifier.height(18.dp))
        Text("播放来源", fontFamily = Serif, fontSize = 21.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The current item comes first, and distinctBy keeps the first item for each sourceId,
            // so the current source always stays in the list and duplicate variants are dropped.
            val sources = (listOf(detail.item) + variants).distinctBy(VideoItem::sourceId)
            sources.forEach { source ->
                FilterChip(
                    selected = source.sourceId == detail.item.sourceId,
                    onClick = { onSource(source) },
                    label = { SourceName(source) },
                )
            }
        }
        // Line chips appear only when there is a choice. Tapping one changes lineIndex, which also
        // resets shownCount through its remember key.
        if (detail.lines.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                detail.lines.forEachIndexed { index, sourceLine ->
                    FilterChip(
                        selected = index == lineIndex,
                        onClick = { lineIndex = index },
                        label = { Text(sourceLine.name) },
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "选集 · $count",
                Modifier.weight(1f),
                fontFamily = Serif,
                fontSize = 21.sp,
            )
            // Each toggle persists the new order and returns to the first page, so the visible
            // slice always starts from the newly chosen end.
            TextButton(
                onClick = {
                    newestFirst = !newestFirst
                    mediaStore.newestEpisodesFirst = newestFirst
                    shownCount = 60
                },
            ) {
                Text(if (newestFirst) "最新集在前 ↓" else "片源顺序 ↑")
            }
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Pairing each episode with its original index lets clicks report the real position in
            // the line after sorting. A constant key of -1 keeps the source order because the sort
            // is stable. With 100 episodes and newestFirst, indices 99 down to 40 are shown.
            line?.episodes.orEmpty()
                .mapIndexed(Int::to)
                .sortedByDescending { (index, _) -> if (newestFirst) index else -1 }
                .take(shownCount)
                .forEach { (index, episode) ->
                    Box(
                        Modifier
                            .size(width = 78.dp, height = 38.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                // Picking an episode directly always starts from position 0, even
                                // if it is the saved episode.
                                onPlay(
                                    PlaybackState(
                                        detail,
                                        index,
                                        lineIndex,
                                        0L,
                                    ),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            episode.name,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
        }
        // Each tap adds 60 to shownCount. For 130 episodes, the count goes 60, 120, 180, and the
        // button disappears once 180 exceeds 130.
        if (count > shownCount) {
            TextButton(onClick = { shownCount += 60 }) {
                Text("更多 60 集")
            }
        }
    }
}

/** The bottom-bar icon of a section: 发现 plays, 直播 is a screen and every other tab a gear. */
@Composable
internal fun NavBarIcon(destination: String) {
    NavGlyph(
        when (destination) {
            "发现" -> 0
            "直播" -> 3
            else -> 2
        },
    )
}

@Composable
internal fun NavBarLabel(destination: String) {
    Text(destination, fontSize = 12.sp)
}

/** A source chip's label: the source's own name. */
@Composable
internal fun SourceName(item: VideoItem) {
    Text(item.sourceName, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
