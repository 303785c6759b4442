/*
 * Renders the three most recent years' domestic-drama collections as preview rows, a full paged
 * page for one year, and the shared poster tile both use. Each preview row fetches its year from
 * the repository once the list is loaded, keeps the first item of each identity group, and shows
 * at most the preview limit. Tapping a header or "查看全部" passes the year to onOpen, where
 * AnnualCollectionPage pages through the same source 20 at a time and re-ranks everything loaded
 * so far. Both screens catch ordinary exceptions as a retryable message but rethrow cancellation
 * so leaving composition stops the fetch.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Year
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AnnualCollections(repository: CatalogRepository, usableSources: Int, loaded: Boolean, onOpen: (Int) -> Unit, onPick: (VideoItem) -> Unit) {
    // Remembered once, so the three years shown do not shift if the calendar year changes while
    // this stays composed.
    val currentYear = remember { Year.now().value }
    Column(Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        (currentYear downTo currentYear - 2).forEach { year ->
            var data by remember(year, usableSources) { mutableStateOf<FeedResult?>(null) }
            var loading by remember(year, usableSources) { mutableStateOf(false) }
            // Not keyed, so the counter survives source changes; bumping it from the retry button
            // is the only way to rerun the effect without a key change.
            var retry by remember { mutableIntStateOf(0) }
            LaunchedEffect(year, usableSources, loaded, retry) {
                // Before the list is loaded, nothing is fetched and data stays null, which makes
                // the status line read "榜单加载后展示".
                if (!loaded) return@LaunchedEffect
                loading = true
                try {
                    val result = repository.yearCollection(year)
                    // 年度合集按影视身份去重，每组取第一条。
                    data = result.copy(items = ProgrammeIdentity.groups(result.items).map { it.first() })
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled effect (key change or leaving composition) does not
                    // land in the generic handler and show a false failure.
                    throw e
                } catch (_: Exception) {
                    // An exception becomes an empty result with one failure message, which drives
                    // the "暂时无法加载" status and the retry button.
                    data = FeedResult(emptyList(), listOf("合集暂时无法加载"))
                } finally { loading = false }
            }
            Column {
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { onOpen(year) }, verticalAlignment = Alignment.CenterVertically) {
                    Text("${year}年国产剧大合集", Modifier.weight(1f), fontFamily = FontFamily.Serif, fontSize = 21.sp)
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 28.sp)
                }
                Text(
                    when {
                        !loaded -> "榜单加载后展示"
                        loading -> "正在整理…"
                        // Items take priority over failures, so a partial result with 30 items and
                        // some failures still reads "已加载 30 部".
                        data?.items?.isNotEmpty() == true -> "已加载 ${data!!.items.size} 部 · 查看更多"
                        data?.failures?.isNotEmpty() == true -> "暂时无法加载"
                        else -> "暂无内容"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(14.dp))
                // Only the first PREVIEW_LIMIT items appear in the row; the full count stays in
                // data for the status line and the button below.
                val books = data?.items?.take(BoardRanking.PREVIEW_LIMIT).orEmpty()
                if (books.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(books, key = { it.key }) { CollectionPoster(it, Modifier.width(102.dp)) { onPick(it) } }
                }
                // "查看全部" appears only when there are more items than the preview shows.
                if ((data?.items?.size ?: 0) > books.size) TextButton({ onOpen(year) }) { Text("查看全部") }
                // Retry is offered only when nothing is shown and the result carries failures, not
                // for a plain empty year.
                if (books.isEmpty() && data?.failures?.isNotEmpty() == true) TextButton({ retry++ }) { Text("重试") }
            }
        }
    }
}

@Composable
fun AnnualCollectionPage(year: Int, repository: CatalogRepository, onBack: () -> Unit, onPick: (VideoItem) -> Unit) {
    var entries by remember(year) { mutableStateOf(emptyList<VideoItem>()) }
    // Offset of the next page; it advances only after a successful page, so retrying after an
    // error refetches the same offset.
    var nextStart by remember(year) { mutableIntStateOf(0) }
    var loading by remember(year) { mutableStateOf(false) }
    var exhausted by remember(year) { mutableStateOf(false) }
    var error by remember(year) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The loading/exhausted guard means taps and the initial effect never start overlapping
    // requests; loading is set before launch, so a second call in the same frame also returns.
    fun loadMore() {
        if (loading || exhausted) return
        loading = true; error = ""
        scope.launch {
            try {
                val result = repository.yearCollection(year, nextStart)
                // A page counts as failed only when it has failures and no items; a partial page
                // is merged.
                if (result.failures.isNotEmpty() && result.items.isEmpty()) error = "暂时无法加载，请重试"
                else {
                    // 与已有条目合并后统一排序。
                    entries = BoardRanking.rank(entries + result.items)
                    nextStart += 20
                    // Paging stops on an empty page or once the offset passes 1000, for example
                    // after the 51st successful page, when nextStart becomes 1020.
                    exhausted = result.items.isEmpty() || nextStart > 1000
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = "暂时无法加载，请重试"
            } finally { loading = false }
        }
    }
    // Runs once per year; state keyed on year is reset first, so a new year starts from offset 0.
    LaunchedEffect(year) { loadMore() }
    Column(
        Modifier.fillMaxSize(),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 60.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack, contentPadding = PaddingValues(end = 12.dp)) { Text("‹ 返回") }
            Text("${year}年国产剧大合集", fontFamily = FontFamily.Serif, fontSize = 20.sp)
        }
        Text("已加载 ${entries.size} 部 · 点击影片搜索播放来源", Modifier.padding(bottom = 18.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        LazyVerticalGrid(GridCells.Adaptive(102.dp), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(entries, key = { it.key }) { CollectionPoster(it, Modifier) { onPick(it) } }
            // One footer cell spanning the full grid width shows a spinner, an error retry, a
            // load-more button, or the end message, in that priority.
            item(span = { GridItemSpan(maxLineSpan) }) {
                when {
                    loading -> CircularProgressIndicator(Modifier.padding(20.dp))
                    error.isNotEmpty() -> androidx.compose.material3.TextButton(onClick = { loadMore() }) { Text("$error · 点击重试") }
                    !exhausted -> Button(onClick = { loadMore() }) { Text("继续加载") }
                    else -> Text("已展示当前榜单中 $year 年的国产内容", Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable internal fun CollectionPoster(item: VideoItem, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick)) {
        // A fixed 0.7 aspect ratio keeps tiles the same height whatever the cover size.
        Box(Modifier.fillMaxWidth().aspectRatio(.7f).clip(RoundedCornerShape(5.dp))) {
            Poster(item.cover, item.title, Modifier.fillMaxSize())
            // Remarks sit over the bottom of the cover on a transparent-to-dark gradient so the
            // white text stays readable; blank remarks draw nothing.
            if (item.remarks.isNotBlank()) Text(item.remarks, Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000)))).padding(horizontal = 7.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp)
        }
        Text(item.title, Modifier.padding(top = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
