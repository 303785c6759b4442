/*
 * Renders the body of the video-on-demand screen from state cells that the caller owns and passes
 * in. It writes back only a few of them: section, query, submitted, search results, the searching
 * flag, theme, the live switch and the programme order. When no detail is open, loading or failed,
 * it shows a header and then the page picked by the section string. Otherwise it shows a back bar
 * with the detail, a loading indicator or an error. Search results are grouped by
 * PlaybackOrdering.programmeGroups, and each group is shown and opened through its first item.
 * Settings changes go to both the store and the matching state, so the persisted value and the
 * screen agree.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belnevex.suibo.live.LivePage
import kotlinx.coroutines.Job

/**
 * Scaffold content of [VodApp]: a header for the current section or the open detail,
 * followed by that section's page. The actions are [VodApp]'s own helpers.
 */
@Composable
internal fun VodAppContent(
    insets: PaddingValues,
    repo: CatalogRepository,
    store: MediaStore,
    focus: FocusManager,
    context: Context,
    colors: ColorScheme,
    sectionState: MutableState<String>,
    queryState: MutableState<String>,
    submittedState: MutableState<String>,
    detailState: MutableState<VideoDetail?>,
    detailLoadingState: MutableState<Boolean>,
    detailErrorState: MutableState<String>,
    variantsState: MutableState<List<VideoItem>>,
    historyState: MutableState<List<HistoryEntry>>,
    searchJobState: MutableState<Job?>,
    searchResultsState: MutableState<FeedResult?>,
    searchErrorState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    searchSourceCountState: MutableIntState,
    searchCompletedCountState: MutableIntState,
    themeState: MutableState<String>,
    liveEnabledState: MutableState<Boolean>,
    sourceEpochState: MutableIntState,
    newestProgrammesFirstState: MutableState<Boolean>,
    historyReadyState: MutableState<Boolean>,
    search: (String) -> Unit,
    showDetail: (List<VideoItem>, Boolean) -> Unit,
    closeDetail: () -> Unit,
    play: (PlaybackState) -> Unit,
    removeHistory: (Set<String>) -> Unit,
) {
    // Cells held with var are written by this composable; those held with val are only read, and
    // the caller or its actions change them.
    var section by sectionState
    var query by queryState
    var submitted by submittedState
    val detail by detailState
    val detailLoading by detailLoadingState
    val detailError by detailErrorState
    val variants by variantsState
    val history by historyState
    val searchJob by searchJobState
    var searchResults by searchResultsState
    val searchError by searchErrorState
    var searching by searchingState
    val searchSourceCount by searchSourceCountState
    val searchCompletedCount by searchCompletedCountState
    var theme by themeState
    var liveEnabled by liveEnabledState
    val sourceEpoch by sourceEpochState
    var newestProgrammesFirst by newestProgrammesFirstState
    val historyReady by historyReadyState

    // True only on "发现" with nothing in the detail pipeline; it narrows the side padding from 20dp
    // to 14dp and swaps the title row for DiscoverHeader.
    val atDiscoverRoot = section == "发现" && detail == null && !detailLoading && detailError.isBlank()
    Column(
        Modifier
            .fillMaxSize()
            .padding(insets)
            .padding(horizontal = if (atDiscoverRoot) 14.dp else 20.dp),
    ) {
        // Any of an open detail, a running load or a non-blank error switches to the detail
        // layout, so a failed load with detail still null lands in that layout's error page.
        if (detail == null && !detailLoading && detailError.isBlank()) {
            if (atDiscoverRoot) {
                // Typed text is cut to its first 100 characters, and submitting searches whatever
                // query holds at that moment.
                DiscoverHeader(query, { query = it.take(100) }, { search(query) })
            } else {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 62.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("随播", fontFamily = Serif, fontSize = 26.sp, color = colors.onSurface)
                    Spacer(Modifier.weight(1f))
                    // The history section gets a button that goes back to "发现" in place of the
                    // plain section title.
                    if (section == "最近播放") {
                        TextButton({ section = "发现" }) { Text("最近播放×") }
                    } else {
                        Text(section, fontFamily = Serif, fontSize = 21.sp)
                    }
                }
                HorizontalDivider(color = colors.outlineVariant)
            }

            // Any section value other than the three named ones, "发现" included, falls to the
            // search and recent-history branch.
            when (section) {
                "最近播放" -> HistoryManager(
                    history,
                    { VideoPlayerActivity.openHistory(context, it) },
                    removeHistory,
                )

                "直播" -> LivePage()

                "设置" -> SettingsPage(
                    store,
                    theme,
                    liveEnabled,
                    sourceEpoch,
                    { enabled ->
                        store.liveEnabled = enabled
                        // The store is written before the state, so a recomposition triggered by
                        // the state already sees the persisted value.
                        liveEnabled = enabled
                    },
                    { value ->
                        store.theme = value
                        theme = value
                    },
                    { repo.invalidate() },
                )

                else -> if (submitted.isNotBlank()) {
                    Row(
                        Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("“$submitted”", Modifier.weight(1f), fontFamily = Serif, fontSize = 21.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        TextButton({
                            // Flipping the flag changes the remember key for groups below, so the
                            // result list regroups in the new order at once.
                            newestProgrammesFirst = !newestProgrammesFirst
                            store.newestProgrammesFirst = newestProgrammesFirst
                        }) { Text(if (newestProgrammesFirst) "最新" else "最老") }
                        TextButton({
                            // Cancelling blanks submitted as well as stopping the job, so the next
                            // composition drops back to the recent-history view.
                            searchJob?.cancel()
                            searching = false
                            submitted = ""
                            searchResults = null
                        }) { Text("现在就取消") }
                    }

                    // The spinner shows only while no item has arrived; once partial results
                    // exist, the grid appears and the status line reports progress.
                    if (searching && searchResults?.items.isNullOrEmpty()) {
                        Loading("正在搜索")
                    } else if (!searchResults?.items.isNullOrEmpty()) {
                        // Cannot fail here, because this branch is reached only when the results
                        // hold at least one item.
                        val result = checkNotNull(searchResults)
                        // Keyed on both items and order, so grouping reruns only when results
                        // arrive or the toggle flips.
                        val groups = remember(result.items, newestProgrammesFirst) {
                            PlaybackOrdering.programmeGroups(result.items, newestProgrammesFirst)
                        }
                        // Each group is shown by its first item and opened as a whole.
                        val groupsByKey = remember(groups) { groups.associateBy { it.first().key } }
                        // For a group whose items come from sources a, a and b, with blank remarks
                        // and year "2020", the subtitle is "2 个来源 · 2020"; blank parts are
                        // filtered out before joining.
                        val subtitles = remember(groups) {
                            groups.associate { group ->
                                val item = group.first()
                                val tag = item.remarks.ifBlank { item.year }
                                item.key to listOf("${group.map { it.sourceId }.distinct().size} 个来源", tag)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ")
                            }
                        }
                        // While searching with 3 of 5 sources done, this reads "正在补充来源 · 3/5"; the
                        // partial-failure suffix is added in both states whenever any source
                        // failed.
                        val status = (
                            if (searching) {
                                "正在补充来源 · $searchCompletedCount/$searchSourceCount"
                            } else {
                                "已查询 $searchSourceCount 个已启用片源"
                            }
                            ) + if (result.failures.isNotEmpty()) " · 部分来源暂不可用" else ""
                        // A tapped card is mapped back to its whole group by key and opened with
                        // false as the second argument.
                        VideoGrid(groups.map { it.first() }, status, { subtitles[it.key] ?: "" }) { item ->
                            groupsByKey[item.key]?.let { showDetail(it, false) }
                        }
                    } else {
                        // Order decides the message: no enabled sources, then an explicit error,
                        // then every source failed, then some failed, and otherwise a plain
                        // no-match.
                        when {
                            // With zero sources and no error this case is taken first, so the
                            // failures check below never compares against zero.
                            searchSourceCount == 0 && searchError.isBlank() ->
                                EmptyPage("还没有启用的片源", "打开设置") { section = "设置" }

                            searchError.isNotBlank() ->
                                EmptyPage(searchError, "重新搜索") { search(submitted) }

                            (searchResults?.failures?.size ?: 0) >= searchSourceCount ->
                                EmptyPage("片源暂时无法连接，请检查网络后再试", "重新搜索") { search(submitted) }

                            searchResults?.failures?.isNotEmpty() == true ->
                                EmptyPage("可连接的片源没找到结果，部分片源暂不可用", "重新搜索") { search(submitted) }

                            else ->
                                EmptyPage("没有找到匹配的影片或节目，可以试试其他片名", "重新搜索") { search(submitted) }
                        }
                    }
                } else if (historyReady) {
                    // The recent list waits for historyReady and shows at most the first 5
                    // entries.
                    DiscoverHistory(
                        history.take(5),
                        {
                            // Focus is cleared before leaving, so the search field does not keep
                            // focus across the navigation.
                            focus.clearFocus()
                            VideoPlayerActivity.openHistory(context, it)
                        },
                        {
                            focus.clearFocus()
                            section = "最近播放"
                        },
                        { removeHistory(setOf(it.state.detail.item.key)) },
                    )
                }
            }
        } else {
            // Fixed 54dp bar whose back button routes through closeDetail, whatever the detail
            // layout is showing.
            Row(
                Modifier.fillMaxWidth().height(54.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton({ closeDetail() }, contentPadding = PaddingValues(0.dp)) { Text("返回") }
                Spacer(Modifier.weight(1f))
                Text("随播", fontFamily = Serif, fontSize = 21.sp)
            }

            // Loading takes precedence, so a stale detail or error is hidden while a new playlist
            // is being read.
            if (detailLoading) {
                Loading("正在读取播放列表")
            } else if (detail != null) {
                val current = detail!!
                // The history entry passed in is the first whose item key matches the open detail,
                // or null when none does; picking a variant reopens the detail with just that item
                // and true.
                DetailPage(
                    current,
                    variants,
                    history.firstOrNull { it.state.detail.item.key == detail!!.item.key },
                    { showDetail(listOf(it), true) },
                    { play(it) },
                )
            } else {
                // Reached only with detail null and a non-blank error, which is shown as the
                // message; its button also closes the detail.
                EmptyPage(detailError, "返回搜索") { closeDetail() }
            }
        }
    }
}
