/*
 * Renders the detail screen for one video: the poster and metadata header, a play or resume
 * button, an HTML-stripped description, source and line pickers, and a paged episode grid. The
 * selected line index, episode order and number of visible episodes are Compose state local to
 * this page. Only the episode order is also written back to MediaStore, so it carries over to
 * later visits. Source changes go out through onSource, and every playback request goes out
 * through onPlay as a PlaybackState built from the current detail and line.
 */
package cn.belnevex.suibo.vod

import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Serif = FontFamily.Serif

/**
 * Takes the loaded detail, other VideoItems for the same title (used as alternative sources), and
 * an optional history entry used to preselect a line and offer resume.
 */
@Composable
private fun DetailPage(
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
