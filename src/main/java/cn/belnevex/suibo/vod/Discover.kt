package cn.belnevex.suibo.vod

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.BiasAlignment

/**
 * Shared palette for the hero card: Amber fills the play button and progress bar, Ivory is the
 * title colour, and Charcoal is both the card background and the play button's text colour.
 */
private val Amber = Color(0xFFEDBC60)
private val Ivory = Color(0xFFFFF8EA)
private val Charcoal = Color(0xFF191815)

/**
 * The caller owns the query. Each edit and the clear button go through onChange, and both the
 * keyboard's search action and the trailing text button call onSearch.
 */
@Composable
fun DiscoverHeader(query: String, onChange: (String) -> Unit, onSearch: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "随播",
            color = colors.onSurface,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Spacer(Modifier.width(14.dp))
        // The decorationBox draws the rounded pill, the magnifier, the placeholder and the clear
        // button around the editable text that inner() supplies.
        BasicTextField(
            value = query,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "搜索影片或节目" },
            textStyle = TextStyle(color = colors.onSurface, fontSize = 15.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { inner ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            colors.surfaceVariant,
                            RoundedCornerShape(26.dp)
                        )
                        .padding(start = 14.dp, end = if (query.isEmpty()) 14.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                        // The ring is centred at 41% of the box with a radius of 34%. Along the
                        // diagonal its edge reaches about 0.41 + 0.34/√2 ≈ 0.65, so the handle,
                        // which runs from 66% to 94%, starts just outside the ring. At 18dp that
                        // is roughly a 6.1dp radius.
                        Canvas(Modifier.size(18.dp)) {
                            drawCircle(
                                colors.onSurfaceVariant,
                                radius = size.width * 0.34f,
                                center = Offset(size.width * 0.41f, size.height * 0.41f),
                                style = Stroke(1.65.dp.toPx())
                            )
                            drawLine(
                                colors.onSurfaceVariant,
                                Offset(size.width * 0.66f, size.height * 0.66f),
                                Offset(size.width * 0.94f, size.height * 0.94f),
                                1.65.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        }
                        Spacer(Modifier.width(9.dp))
                        Box(Modifier
                            .weight(1f)
                            .padding(vertical = 10.dp)) {
                            // The placeholder is stacked under inner() in the same Box and appears
                            // only while the query is empty. inner() is always called so that the
                            // field keeps its cursor and input.
                            if (query.isEmpty()) Text(
                                "搜索影片或节目",
                                color = colors.onSurfaceVariant,
                                fontSize = 14.sp,
                                maxLines = 1
                            )
                            inner()
                        }
                        // Clearing is routed through onChange(""), not local state, so the
                        // caller's query stays the single source of truth.
                        if (query.isNotEmpty()) IconButton({ onChange("") }, Modifier.semantics { contentDescription = "清空搜索" }) {
                            Text("✕", color = colors.onSurfaceVariant)
                        }
                    }
            }
        )
        // This uses isNotBlank while the clear button uses isNotEmpty. A whitespace-only query
        // therefore shows the clear button but no search button.
        if (query.isNotBlank()) TextButton(
            onClick = onSearch,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
        ) { Text("搜索") }
    }
}

/**
 * getOrNull at both levels means an out-of-range lineIndex or episodeIndex yields an empty string
 * instead of throwing.
 */
fun PlaybackState.episodeLabel(): String {
    val episode = detail.lines
        .getOrNull(lineIndex)
        ?.episodes
        ?.getOrNull(episodeIndex)
    return episode?.name.orEmpty()
}

/**
 * Integer division truncates. For example, 59,999 ms gives "已看 59 秒" and 125,000 ms gives "已看 2
 * 分钟". Zero or a negative position gives an empty string, which ResumeHero filters out.
 */
fun PlaybackState.elapsedLabel(): String = when {
    positionMs <= 0L -> ""
    positionMs < 60_000L -> "已看 ${positionMs / 1000} 秒"
    else -> "已看 ${positionMs / 60_000} 分钟"
}

/**
 * Returns null when the duration is unknown or nothing has been watched, which also rules out
 * dividing by zero. A position past the end is clamped, so 130,000 of 120,000 ms gives 1.0.
 */
fun PlaybackState.watchedFraction(): Float? {
    if (durationMs <= 0L || positionMs <= 0L) return null
    return (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

/**
 * Shows an empty-state prompt when there is no history. Otherwise the first entry becomes the hero
 * card, and removals are confirmed in a dialog before onRemove runs.
 */
@Composable
fun DiscoverHistory(
    entries: List<HistoryEntry>,
    onPlay: (HistoryEntry) -> Unit,
    onAll: () -> Unit,
    onRemove: (HistoryEntry) -> Unit
) {
    val last = entries.firstOrNull()
    // Empty state: a centred, scrollable prompt with no actions.
    if (last == null) Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 88.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("想看点什么？", fontSize = 24.sp, fontFamily = FontFamily.Serif)
        Spacer(Modifier.height(12.dp))
        Text(
            "在上方搜索片名，看过的内容会留在这里。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
    else {
        // Holds the entry waiting for confirmation; null means no dialog. It is remembered inside
        // this branch, so it is discarded once the history becomes empty.
        var pendingRemove by remember { mutableStateOf<HistoryEntry?>(null) }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 4.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.Start
        ) {
                ResumeHero(
                    last.state,
                    { onPlay(last) },
                    { pendingRemove = last }
                )
            // The recent-play heading and the "全部" button (which calls onAll) appear only when at
            // least two entries exist.
            if (entries.size > 1) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "最近播放",
                        Modifier.weight(1f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif
                    )
                    TextButton(
                        onClick = onAll,
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) { Text("全部") }
                }
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Every entry but the hero, in a row that scrolls sideways; each card is 85% of
                    // the width, so the next one shows at the edge. Each card's lambdas capture
                    // their own entry, so play and remove act on that entry rather than on the hero.
                    val cardWidth = maxWidth * 0.85f
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(entries.drop(1), key = { it.state.detail.item.key }) {
                            Box(Modifier.width(cardWidth)) {
                                ResumeHero(
                                    it.state,
                                    { onPlay(it) },
                                    { pendingRemove = it }
                                )
                            }
                        }
                    }
                }
            }
        }
        // Confirming clears pendingRemove before calling onRemove, which closes the dialog even if
        // the list update arrives later. Dismissing or cancelling only clears it.
        pendingRemove?.let { entry ->
            AlertDialog(
                onDismissRequest = { pendingRemove = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingRemove = null
                        onRemove(entry)
                    }) { Text("删除") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingRemove = null }) { Text("取消") }
                },
                title = { Text("删除记录") },
                text = { Text("从最近播放中移除《${entry.state.detail.item.title}》及其观看进度。") }
            )
        }
    }
}

/**
 * Full-width card with a poster, a bottom scrim, the title, episode and elapsed text, a progress
 * bar, a play button and an overflow menu with a single remove action.
 */
@Composable
private fun ResumeHero(state: PlaybackState, onPlay: () -> Unit, onRemove: () -> Unit) {
    val item = state.detail.item
    // Keyed on item.key, so if this slot starts showing a different item, its menu starts closed.
    var menu by remember(item.key) { mutableStateOf(false) }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
    ) {
        // The height is 1.02 × the available width, clamped to between 260 and 410 dp. A 360dp
        // width gives about 367dp; 200dp gives 260dp; 500dp gives 410dp. heightIn sets only a
        // minimum, so taller content can still grow the card.
        val height = (maxWidth * 1.02f).coerceIn(260.dp, 410.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(height)
                .clip(RoundedCornerShape(20.dp))
                .background(Charcoal)
        ) {
            // The vertical bias of -0.48 places the image about halfway between centred and
            // top-aligned. A LandscapeCover drawn from the title, without a text label, is passed
            // as Poster's trailing content.
            Poster(
                item.cover,
                "",
                Modifier.matchParentSize(),
                BiasAlignment(0f, -0.48f)
            ) { LandscapeCover(item.title, false) }
            // The scrim stays nearly transparent over the top 29% (alpha 0x0D to 0x08), rises to
            // 0xAC by 60% and becomes fully opaque by 82%, so the text block at the bottom sits on
            // a dark background.
            Spacer(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color(0x0D100F0E),
                            0.29f to Color(0x08100F0E),
                            0.60f to Color(0xAC100F0E),
                            0.74f to Color(0xF5100F0E),
                            0.82f to Color(0xFF100F0E)
                        )
                    )
            )
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 64.dp, end = 12.dp, bottom = 16.dp)
            ) {
                // Titles longer than 8 characters drop from 32sp to 26sp. For example, a
                // 9-character title renders at 26sp, with at most two lines before an ellipsis.
                Text(
                    item.title,
                    color = Ivory,
                    fontSize = if (item.title.length > 8) 26.sp else 32.sp,
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 36.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // Blank parts are dropped before joining. An episode named "E3" at 720,000 ms
                // gives "E3  ·  已看 12 分钟", a single part stands alone, and with no parts the line
                // is omitted.
                val detail = listOf(state.episodeLabel(), state.elapsedLabel()).filter { it.isNotBlank() }.joinToString("  ·  ")
                if (detail.isNotEmpty()) Text(
                    detail,
                    color = Color(0xFFE0DBD2),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 5.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Covers 76% of the column width. Nothing is drawn when watchedFraction returns
                // null.
                WatchProgress(
                    state,
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth(0.76f)
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onPlay,
                        colors = ButtonDefaults.buttonColors(Amber, Charcoal),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)
                    ) { Text("播放") }
                    Spacer(Modifier.weight(1f))
                    // The Box anchors the DropdownMenu to the overflow button's position.
                    Box {
                        IconButton(
                            { menu = true },
                            Modifier.semantics { contentDescription = "更多操作" }
                        ) { Text("⋮") }
                        DropdownMenu(
                            expanded = menu,
                            onDismissRequest = { menu = false }
                        ) {
                            // Closes the menu first, then calls onRemove. In DiscoverHistory that
                            // sets pendingRemove and opens the confirmation dialog.
                            DropdownMenuItem(
                                text = { Text("移除") },
                                onClick = {
                                    menu = false
                                    onRemove()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WatchProgress(state: PlaybackState, modifier: Modifier) {
    // The early return emits nothing, so the bar's 3dp height and its padding take no space when
    // there is no progress.
    val progress = state.watchedFraction() ?: return
    // A zero gap and an empty stop indicator draw the bar as one continuous track with no end
    // marker.
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier.height(3.dp),
        color = Amber,
        trackColor = Color(0x66FFFFFF),
        gapSize = 0.dp,
        drawStopIndicator = {}
    )
}

/**
 * Draws a procedural landscape of sky, sun and four hills. variant defaults to the text's hash, so
 * the same title always gets the same colours and layout.
 */
@Composable
internal fun LandscapeCover(text: String, label: Boolean, variant: Int = text.hashCode()) {
    // mod(4) is never negative, so every hash maps to one of four top colours. For example,
    // -7.mod(4) is 1 (the second colour), whereas -7 % 4 would be -3 and fall into the else
    // branch.
    val top = when (variant.mod(4)) {
        0 -> Color(0xFF99633F)
        1 -> Color(0xFF526F77)
        2 -> Color(0xFF676F52)
        else -> Color(0xFF78585A)
    }
    Canvas(Modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(top, Color(0xFFDBB78C))))
        // The sun sits at 72% of the width for even variants and at 27% for odd ones. The % 2 == 0
        // test holds for even negative values too.
        drawCircle(
            Color(0xFFFDE3AE), radius = size.minDimension * 0.092f,
            center = Offset(size.width * (if (variant % 2 == 0) 0.72f else 0.27f), size.height * 0.26f)
        )
        // The four hills are based at 44%, 55.5%, 67% and 78.5% of the height, alternate their
        // wave direction with variant parity, and darken from 0.22 to 0.58 alpha so that nearer
        // layers look heavier.
        repeat(4) { index ->
            val y = size.height * (0.44f + index * 0.115f)
            val wave = if ((index + variant) % 2 == 0) 0.14f else -0.14f
            // Each ridge starts at the left edge offset by the wave, crosses in two cubic curves
            // to the right edge, then drops to the bottom corners and closes, so the whole area
            // below the ridge is filled.
            val path = Path().apply {
                moveTo(0f, y - size.height * wave)
                cubicTo(
                    size.width * 0.28f,
                    y + size.height * wave,
                    size.width * 0.36f,
                    y - size.height * wave,
                    size.width * 0.64f,
                    y
                )
                cubicTo(
                    size.width * 0.78f,
                    y + size.height * wave * 0.43f,
                    size.width * 0.91f,
                    y - size.height * wave,
                    size.width,
                    y + size.height * wave
                )
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }
            drawPath(path, Color(0xFF181C1F).copy(alpha = 0.22f + index * 0.12f))
        }
    }
    // When label is true, the title is drawn over the art, centred, with at most three lines.
    if (label) Text(
        text, Modifier.padding(start = 7.dp, top = 26.dp, end = 7.dp), Ivory, 14.sp,
        fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis, maxLines = 3
    )
}
