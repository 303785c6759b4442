/*
 * Builds the app's top-level Compose screen. It holds the shared state for the section, search,
 * detail view, history, theme and messages, and passes it with setter callbacks down to
 * VodAppContent and VodBottomBar. On first composition it refreshes subscriptions that are due and
 * clears the catalog cache if sources changed. It reloads history whenever the section or
 * refreshKey changes. Back presses close the detail layer first, then the submitted search, then
 * the section, and stopping the lifecycle cancels running search and detail jobs.
 */
package cn.belnevex.suibo.vod

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.aspectRatio
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch

import cn.belnevex.suibo.LocalUpdateController
import cn.belnevex.suibo.update.AppUpdateSection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun VodApp(refreshKey: Int) {
    val context = LocalContext.current
    // Both are remembered without keys, so one instance of each lasts as long as VodApp stays
    // composed.
    val store = remember { MediaStore(context) }
    val repository = remember { CatalogRepository(context) }
    // Goes up by one each time the startup check sees a change in sources or subscriptions, and is
    // passed to VodAppContent.
    val sourceEpochState = remember { mutableIntStateOf(0) }
    var sourceEpoch by sourceEpochState
    // Keyed on the remembered store, so it runs once per composition. Sources and the subscription
    // timestamp are read before refreshIfDue and compared after it. Any difference, for example a
    // refresh that moves lastUpdated, bumps sourceEpoch and calls repository.invalidate().
    LaunchedEffect(store) {
        // 订阅到期时刷新；源列表或订阅有变化时使目录缓存失效。
        val before = store.sources()
        val subscriptionStore = CmsSubscriptions(context)
        val subscriptionsBefore = subscriptionStore.lastUpdated()
        subscriptionStore.refreshIfDue()
        if (before != store.sources() || subscriptionStore.lastUpdated() != subscriptionsBefore) {
            sourceEpoch++
            repository.invalidate()
        }
    }
    // Coroutines launched in this scope by VodAppContent are cancelled when VodApp leaves
    // composition.
    val appScope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val focusManager = LocalFocusManager.current
    val liveEnabledState = remember { mutableStateOf(store.liveEnabled) }
    var liveEnabled by liveEnabledState
    val themeModeState = remember { mutableStateOf(store.theme) }
    var themeMode by themeModeState
    // The value "dark" or "light" forces the scheme, and any other value follows the system
    // setting.
    val dark = when (themeMode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    val scheme = if (dark) darkColorScheme(primary = Color(0xFFEDBC60), onPrimary = Color(0xFF191815), background = Color(0xFF191815), surface = Color(0xFF191815), onSurface = Color(0xFFF4EFE5), surfaceVariant = Color(0xFF272521), onSurfaceVariant = Color(0xFFC2B9AA), outlineVariant = Color(0xFF484238)) else lightColorScheme(primary = Color(0xFF916019), background = Color(0xFFF8F6F0), surface = Color(0xFFF8F6F0), onSurface = Color(0xFF191815), surfaceVariant = Color(0xFFF2EFE8), onSurfaceVariant = Color(0xFF736E65), outlineVariant = Color(0xFFE8E3D9))
    // Section and both query strings use rememberSaveable and are restored after recreation.
    // Everything declared with remember below starts again from its initial value.
    val sectionState = rememberSaveable { mutableStateOf("\u53d1\u73b0") }
    var section by sectionState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Set only through onSubmit, while query follows each edit. Back clears this value but leaves
    // query unchanged.
    val committedQueryState = rememberSaveable { mutableStateOf("") }
    var committedQuery by committedQueryState

    val searchResultsState = remember { mutableStateOf<FeedResult?>(null) }
    var searchResults by searchResultsState
    val newestFirstState = remember { mutableStateOf(store.newestProgrammesFirst) }
    var newestFirst by newestFirstState
    val searchingState = remember { mutableStateOf(false) }
    var searching by searchingState
    val searchSourceCountState = remember { mutableIntStateOf(0) }
    var searchSourceCount by searchSourceCountState
    val searchCompletedCountState = remember { mutableIntStateOf(0) }
    var searchCompletedCount by searchCompletedCountState
    val searchErrorState = remember { mutableStateOf("") }
    var searchError by searchErrorState
    // Kept so the back handler and the ON_STOP observer can cancel a search that is still running.
    val searchJobState = remember { mutableStateOf<Job?>(null) }
    var searchJob by searchJobState
    val detailState = remember { mutableStateOf<VideoDetail?>(null) }
    var detail by detailState
    val variantsState = remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    var variants by variantsState
    val detailLoadingState = remember { mutableStateOf(false) }
    var detailLoading by detailLoadingState
    val detailErrorState = remember { mutableStateOf("") }
    var detailError by detailErrorState
    val detailJobState = remember { mutableStateOf<Job?>(null) }
    var detailJob by detailJobState
    val historyState = remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    var history by historyState
    val historyReadyState = remember { mutableStateOf(false) }
    var historyReady by historyReadyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // Set by play and cleared by closeDetail; the player itself is a separate activity.
    val playerOpenState = remember { mutableStateOf(false) }

    val snackbars = remember { SnackbarHostState() }
    // Keyed on lifecycle, so the observer is removed and added again if the owner's lifecycle
    // changes. The flags are cleared directly because the jobs are cancelled here.
    DisposableEffect(lifecycle) {
        // 退到后台时取消进行中的搜索与详情加载。
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                searchJob?.cancel()
                detailJob?.cancel()
                searching = false
                detailLoading = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // 切换栏目或外部刷新时重新读取播放历史与主题。
    LaunchedEffect(refreshKey, section) {
        // Loaded on the IO dispatcher. historyReady becomes true after the first load and nothing
        // here resets it, so the starting empty list can be told apart from a loaded empty
        // history.
        history = withContext(Dispatchers.IO) { store.history() }
        historyReady = true
        // Read again each time, so a theme saved to the store elsewhere takes effect on the next
        // section change or refresh.
        themeMode = store.theme
    }
    LaunchedEffect(message) {
        if (message.isNotBlank()) {
            // showSnackbar suspends until the snackbar is dismissed. Resetting message to ""
            // afterwards changes the key, so posting the same text again shows it again.
            snackbars.showSnackbar(message)
            message = ""
        }
    }
// Branches are checked in order. With a detail open over search results in another section, the
// first press closes the detail, the second clears the submitted search, and the third returns to
// the default section. When none of these applies, the handler is disabled and the system handles
// back.
BackHandler(enabled = detail != null || detailLoading || detailError.isNotBlank() || committedQuery.isNotBlank() || section != "\u53d1\u73b0") {
                    when {
                        detail != null || detailLoading || detailError.isNotBlank() -> {
                            detailJob?.cancel()
                            detail = null
                            variants = emptyList()
                            detailLoading = false
                            detailError = ""
                        }
                        committedQuery.isNotBlank() -> {
                            searchJob?.cancel()
                            committedQuery = ""
                            searching = false
                            searchResults = null
                            searchError = ""
                        }
                        else -> section = "\u53d1\u73b0"
                    }
                }
    MaterialTheme(colorScheme = scheme) {
        // Runs after every successful composition. It gives light scenes dark bar icons and dark
        // scenes light ones, and does nothing if the context is not an Activity.
        SideEffect { val activity = context as? Activity; val window = activity?.window; if (window != null) { WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark; WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !dark } }
        Scaffold(
            bottomBar = {
                if (detail == null && !detailLoading && detailError.isBlank()) {
                    // VodAppBottomBar switches the section and clears focus from any focused field.
                    VodAppBottomBar(scheme, detailState, detailLoadingState, detailErrorState, liveEnabledState, sectionState, focusManager)
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbars) },
            containerColor = scheme.background
        ) { padding ->
            VodAppContent(
                insets = padding,
                repo = repository,
                store = store,
                focus = focusManager,
                context = context,
                colors = scheme,
                sectionState = sectionState,
                queryState = queryState,
                submittedState = committedQueryState,
                detailState = detailState,
                detailLoadingState = detailLoadingState,
                detailErrorState = detailErrorState,
                variantsState = variantsState,
                historyState = historyState,
                searchJobState = searchJobState,
                searchResultsState = searchResultsState,
                searchErrorState = searchErrorState,
                searchingState = searchingState,
                searchSourceCountState = searchSourceCountState,
                searchCompletedCountState = searchCompletedCountState,
                themeState = themeModeState,
                liveEnabledState = liveEnabledState,
                sourceEpochState = sourceEpochState,
                newestProgrammesFirstState = newestFirstState,
                historyReadyState = historyReadyState,
                search = {
                    vodAppSearch(
                        focusManager, repository, store, appScope, searchJobState, detailJobState, sectionState, queryState,
                        committedQueryState, detailState, detailErrorState, detailLoadingState, searchResultsState,
                        searchErrorState, searchingState, searchSourceCountState, searchCompletedCountState, variantsState, it,
                    )
                },
                showDetail = { items, keep ->
                    vodAppShowDetail(repository, appScope, detailJobState, variantsState, detailState, detailErrorState, detailLoadingState, store, items, keep)
                },
                closeDetail = {
                    closeDetail(detailJobState, detailState, variantsState, queryState, playerOpenState)
                    detailLoading = false
                    detailError = ""
                },
                play = { play(focusManager, context, searchJobState, detailJobState, playerOpenState, queryState, it) },
                removeHistory = { removeHistory(appScope, store, historyState, messageState, it) },
            )
        }
    }
}

/**
 * A file-private alias for the platform serif font family.
 */
internal val Serif = FontFamily.Serif

/*
 * Connects the video-on-demand screen's Compose state holders to catalog search and detail
 * loading. Both loaders follow the same order: cancel the job read from searchJob or detailJob,
 * reset the related state, then launch a coroutine whose new Job is passed along with that holder.
 * Search updates stream in per source and can seed the detail panel with early candidates. Detail
 * loading streams refreshed playback details into detail and detailVariants. A lifecycle observer
 * cancels both jobs and clears the loading flags on ON_STOP.
 */
/**
 * Each helper here reads or writes exactly one state holder. Reading .value during composition
 * subscribes the caller to later writes.
 */
fun readSourceEpoch(state: MutableIntState) = state.intValue

fun readLiveEnabled(state: MutableState<Boolean>) = state.value

fun setLiveEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readThemeMode(state: MutableState<String>) = state.value

fun readSection(state: MutableState<String>) = state.value

fun readQuery(state: MutableState<String>) = state.value

fun readCommittedQuery(state: MutableState<String>) = state.value

fun readSearchResults(state: MutableState<FeedResult?>) = state.value

fun readNewestFirst(state: MutableState<Boolean>) = state.value

fun setNewestFirst(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readSearching(state: MutableState<Boolean>) = state.value

fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readSearchSourceCount(state: MutableIntState) = state.intValue

fun readSearchCompletedCount(state: MutableIntState) = state.intValue

fun readSearchError(state: MutableState<String>) = state.value

fun readSearchJob(state: MutableState<Job?>) = state.value

fun readDetail(state: MutableState<VideoDetail?>) = state.value

fun readVariants(state: MutableState<List<VideoItem>>) = state.value

fun readDetailLoading(state: MutableState<Boolean>) = state.value

fun setDetailLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readDetailError(state: MutableState<String>) = state.value

private fun readDetailJob(state: MutableState<Job?>) = state.value

fun readHistory(state: MutableState<List<HistoryEntry>>) = state.value

fun readHistoryReady(state: MutableState<Boolean>) = state.value

private fun setHistoryReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<String>) = state.value

fun setSection(state: MutableState<String>, value: String) {
    state.value = value
}

fun setCommittedQuery(state: MutableState<String>, value: String) {
    state.value = value
}

fun setSearchResults(state: MutableState<FeedResult?>, value: FeedResult?) {
    state.value = value
}

fun setSearchSourceCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setSearchCompletedCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setSearchError(state: MutableState<String>, value: String) {
    state.value = value
}

fun setSearchJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

fun setDetailError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDetailJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

// Stops running work when the app goes to the background.
private fun DisposableEffectScope.cancelJobsOnStop(
    lifecycle: Lifecycle,
    repository: CatalogRepository,
    searchJob: MutableState<Job?>,
    detailJob: MutableState<Job?>,
    searching: MutableState<Boolean>,
    detailLoading: MutableState<Boolean>
): DisposableEffectResult {
    // Only ON_STOP acts; every other event is ignored. Cancelling makes each job's finally block
    // skip its flag reset, so both loading flags are cleared here directly.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            readSearchJob(searchJob)?.cancel()
            readDetailJob(detailJob)?.cancel()
            setSearching(searching, false)
            setDetailLoading(detailLoading, false)
            repository.invalidate()
        }
    }
    lifecycle.addObserver(observer)
    // The observer must be removed on dispose, or it stays attached to the lifecycle and keeps
    // acting on these state holders after the effect leaves composition.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

internal fun vodAppSearch(
    focusManager: FocusManager,
    repository: CatalogRepository,
    mediaStore: MediaStore,
    coroutineScope: CoroutineScope,
    searchJob: MutableState<Job?>,
    detailJob: MutableState<Job?>,
    section: MutableState<String>,
    query: MutableState<String>,
    submittedQuery: MutableState<String>,
    detail: MutableState<VideoDetail?>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    searchResults: MutableState<FeedResult?>,
    searchError: MutableState<String>,
    searching: MutableState<Boolean>,
    searchSourceCount: MutableIntState,
    searchCompletedCount: MutableIntState,
    detailVariants: MutableState<List<VideoItem>>,
    submitted: String
) {
    // Input of "  abc  " becomes "abc", and a 150-character query keeps only its first 100
    // characters. A whitespace-only query becomes blank and returns before any state changes.
    val cleanQuery = submitted.trim().take(100)
    if (cleanQuery.isBlank()) return
    // Both older jobs are cancelled first, so a stale search or detail load cannot write into the
    // state prepared for this query.
    readSearchJob(searchJob)?.cancel()
    readDetailJob(detailJob)?.cancel()
    focusManager.clearFocus()
    repository.invalidate()
    setSection(section, "发现")
    setQuery(query, cleanQuery)
    setCommittedQuery(submittedQuery, cleanQuery)
    setDetail(detail, null)
    setDetailError(detailError, "")
    setDetailLoading(detailLoading, false)
    setSearchResults(searchResults, null)
    setSearchError(searchError, "")
    setSearching(searching, true)
    val sources = mediaStore.sources()
    // With 5 sources of which 3 are enabled, the total starts at 3. The first update then replaces
    // it with update.totalSources.
    setSearchSourceCount(searchSourceCount, sources.count { it.enabled })
    setSearchCompletedCount(searchCompletedCount, 0)
    setSearchJob(searchJob, coroutineScope.launch {
        try {
            // Each emission overwrites the whole result and the progress counters rather than
            // merging them.
            repository.searchUpdates(cleanQuery, sources).collect { update ->
                setSearchResults(searchResults, update.result)
                setSearchCompletedCount(searchCompletedCount, update.completedSources)
                setSearchSourceCount(searchSourceCount, update.totalSources)
                // Seeding happens only while no detail and no variants exist. If an update has 12
                // candidates, the first 8 become variants and the first is shown with an empty
                // list. An update with no candidates leaves the list empty, so the next update
                // tries again.
                if (readDetail(detail) == null && readVariants(detailVariants).isEmpty()) {
                    val earlyCandidates = update.result.candidates.take(8)
                    setVariants(detailVariants, earlyCandidates)
                    earlyCandidates.firstOrNull()?.let { first ->
                        setDetail(detail, VideoDetail(first, emptyList()))
                        setDetailLoading(detailLoading, true)
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrowing keeps cancellation propagating instead of letting the generic branch show
            // an error.
            throw error
        } catch (error: Exception) {
            setSearchError(searchError, "搜索暂时不可用，请检查网络后重试")
        } finally {
            // coroutineContext is the launched job's context. After cancellation it is inactive,
            // and the flag is left to whoever cancelled.
            if (coroutineContext.isActive) setSearching(searching, false)
        }
    })
}

internal fun vodAppShowDetail(
    repository: CatalogRepository,
    coroutineScope: CoroutineScope,
    detailJob: MutableState<Job?>,
    detailVariants: MutableState<List<VideoItem>>,
    detail: MutableState<VideoDetail?>,
    detailError: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    mediaStore: MediaStore,
    variants: List<VideoItem>,
    keepVariants: Boolean = false
) {
    // An empty variant list returns before any state is touched.
    val base = variants.firstOrNull() ?: return
    repository.invalidate()
    readDetailJob(detailJob)?.cancel()
    if (!keepVariants) setVariants(detailVariants, variants)
    // Detail is nulled here, so the null checks below reflect only this run's emissions.
    setDetail(detail, null)
    setDetailError(detailError, "")
    setDetailLoading(detailLoading, true)
    setDetailJob(detailJob, coroutineScope.launch {
        try {
            val enabledSources = mediaStore.sources()
            // When the variant list is kept, refresh only from the item's own source.
            val refreshSources = if (keepVariants) enabledSources.filter { it.id == base.sourceId } else enabledSources
            val latest = repository.freshPlaybackDetails(base, refreshSources)
            // Every emission adds its item to the variants, replaces detail and ends the loading
            // state, so the first usable result appears without waiting for the flow to finish.
            latest.collect { current ->
                setVariants(detailVariants, (readVariants(detailVariants) + current.item).distinctBy { it.key })
                setDetail(detail, current)
                setDetailLoading(detailLoading, false)
            }
            // Still null here means the flow completed without emitting.
            if (readDetail(detail) == null) {
                setDetailError(detailError, "启用的片源暂时无法提供此节目的播放列表，请稍后重试")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure after at least one emission keeps the shown detail and sets no error.
            if (readDetail(detail) == null) {
                setDetailError(detailError, "片源暂时不可用，请检查网络后重试")
            }
        } finally {
            // As in the search job, the flag is reset only if this job was not cancelled.
            if (coroutineContext.isActive) setDetailLoading(detailLoading, false)
        }
    })
}

/*
 * Builds two pieces for the video screens: a centred empty-state message with one action button,
 * and an adaptive poster grid. In the grid, a header row comes first, then the items, then at most
 * one footer control. A preview mode caps the grid at ten items and hands control back through
 * onFooterClick. A detail mode pages locally in steps of twenty. A null footerLabel turns off both
 * caps.
 */
@Composable
fun EmptyPage(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 42.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 24.sp)
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = onAction, shape = RoundedCornerShape(4.dp)) {
            Text(actionLabel)
        }
    }
}

@Composable
fun VideoGrid(
    items: List<VideoItem>,
    title: String,
    itemKey: (VideoItem) -> String,
    footerLabel: String? = null,
    showAll: Boolean = false,
    onFooterClick: () -> Unit = {},
    onClick: (VideoItem) -> Unit,
) {
    // Number of items shown in the expanded view; reset when the footer or mode changes.
    var detailCount by remember(footerLabel, showAll) { mutableIntStateOf(20) }
    // With a footer, preview shows the first 10 items and detail shows the first detailCount. take
    // never fails on a shorter list, so 7 items show 7 in either mode.
    val shown = if (footerLabel == null) items else items.take(if (showAll) detailCount else 10)
    // Separate states let each mode keep its own scroll position when showAll flips.
    val posterState = rememberLazyGridState()
    val detailState = rememberLazyGridState()
    val gridState = if (showAll) detailState else posterState
    LazyVerticalGrid(
        columns = GridCells.Adaptive(102.dp),
        state = gridState,
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (title.isNotBlank()) {
            // Spanning maxLineSpan keeps the title on its own full-width row, whatever column
            // count the adaptive cells produce.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(bottom = 8.dp))
            }
        }
        // Keys must be unique within the grid, as lazy layouts require. itemKey only reaches
        // VideoTile.
        items(shown, key = { it.key }) { video ->
            VideoTile(video, { itemKey(video) }, onClick)
        }
        // The footer appears only when preview actually hides items, so exactly 10 items give no
        // footer.
        if (footerLabel != null && !showAll && items.size > 10) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                VideoGridShowAllButton(onFooterClick)
            }
        }
        if (footerLabel != null && showAll && items.size > detailCount) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Each click adds 20. With 45 items, the count goes 20, 40, 60, and the button
                // disappears at 60, when nothing is left hidden.
                TextButton(onClick = { detailCount += 20 }) { Text("加载更多") }
            }
        }
    }
}

/*
 * Renders the video-on-demand settings screen: theme choice, the live toggle, the CMS subscription
 * address and the editable list of media sources. SettingsPage keeps a local copy of the source
 * list from MediaStore and reloads it whenever sourceRevision changes. Subscription refresh and
 * removal go through CmsSubscriptions and then re-read the store. Every change is reported upward
 * through onSourcesChanged so the caller can bump the revision. Local dialogs for adding a source,
 * confirming removal and showing the licence are driven by boolean state flags.
 */

@Composable
internal fun SettingsPage(
    store: MediaStore,
    theme: String,
    enabled: Boolean,
    sourceRevision: Int,
    onEnabledChange: (Boolean) -> Unit,
    onThemeChange: (String) -> Unit,
    onSourcesChanged: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on sourceRevision, so any unsaved local view is replaced by a fresh read from the
    // store when the caller bumps the revision.
    var sources by remember(sourceRevision) { mutableStateOf(store.sources()) }
    // Created once per composition of this page and reused by the refresh, remove and status reads
    // below.
    val subscriptions = remember { CmsSubscriptions(context) }
    val scope = rememberCoroutineScope()
    // Starts from the stored address, so a user who has never subscribed sees the default one.
    var url by remember { mutableStateOf(subscriptions.address()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmRemove by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var sourceName by remember { mutableStateOf("") }
    var sourceUrl by remember { mutableStateOf("") }
    // Shared by the list and the add dialog, so a validation or save error shows in both places
    // until it is cleared.
    var error by remember { mutableStateOf("") }
    var showLicense by remember { mutableStateOf(false) }

    // The local list, the parent notification and the error reset happen only when the store
    // reports success. On failure the old list stays, so a toggled switch reverts on the next
    // recomposition.
    fun saveSources(next: List<MediaSource>) {
        if (store.saveSources(next)) {
            sources = next
            onSourcesChanged()
            error = ""
        } else {
            error = "保存失败，重复内容存储空间不足"
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 22.dp)) {
        Text(text = "外观", fontSize = 22.sp, fontFamily = Serif)
        Row(
            modifier = Modifier.padding(top = 10.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip sends the key ("auto", "light", "dark"), not the visible label, so
            // onThemeChange receives one of those three strings.
            listOf("auto" to "自动", "light" to "浅色", "dark" to "深色").forEach { (value, label) ->
                FilterChip(selected = theme == value, onClick = {
                    onThemeChange(value)
                }, label = {
                    Text(text = label)
                })
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "开启直播", modifier = Modifier.weight(1f), fontSize = 18.sp)
            Switch(checked = enabled, onCheckedChange = onEnabledChange)
        }
        Text(text = "片源订阅", fontSize = 22.sp, fontFamily = Serif)
        Text(
            text = "影视仓 / TVBox 单仓或多仓 · 仅导入 HTTPS 苹果 CMS。每天打开时检查更新，失败保留上次结果。",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it.take(2048)
                message = ""
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !busy,
            label = { Text(text = "订阅地址") },
            singleLine = true
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                scope.launch {
                    // While busy, the address field, the delete button and the restore-default
                    // button are disabled, which keeps a second refresh from starting.
                    busy = true
                    message = ""
                    // On success the field is overwritten with whatever address the subscription
                    // object stored, which can differ from the typed text. The sources are read
                    // before onSourcesChanged so the local list matches the store.
                    if (runCatching { subscriptions.refresh(url.trim()) }.isSuccess) {
                        url = subscriptions.address()
                        val updated = store.sources()
                        onSourcesChanged()
                        sources = updated
                    } else {
                        message = "刷新失败，网络或订阅不可用"
                    }
                    busy = false
                }
            }, enabled = !busy && url.isNotBlank()) {
                // The label depends on state: a running refresh shows progress. A trimmed field
                // equal to the stored address means a plain refresh. Any other text means the new
                // address will be saved first.
                Text(
                    text = if (busy) "更新中…"
                    else if (url.trim() == subscriptions.address()) "立即刷新"
                    else "保存并更新"
                )
            }
            // Delete is offered only when an address is actually stored, not merely typed.
            if (subscriptions.address().isNotBlank()) {
                TextButton(onClick = { confirmRemove = true }, enabled = !busy) { Text(text = "删除") }
            }
        }
        if (confirmRemove) {
            // Removal takes effect only after confirmation. The field then shows whatever address
            // remains stored afterwards, and the source list is reloaded for the same reason as
            // after a refresh.
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                confirmButton = {
                    TextButton(onClick = {
                        subscriptions.remove()
                        val updated = store.sources()
                        onSourcesChanged()
                        sources = updated
                        url = subscriptions.address()
                        message = "订阅已删除"
                        confirmRemove = false
                    }) { Text(text = "删除") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmRemove = false }) { Text(text = "取消") }
                },
                title = { Text(text = "删除订阅") },
                text = { Text(text = "删除订阅？") }
            )
        }
        if (message.isNotEmpty()) Text(text = message, fontSize = 13.sp)
        val lastUpdated = subscriptions.lastUpdated()
        // A value of 0 or less means no successful update has been recorded, so the line is
        // hidden. Otherwise the time is shown as month-day hour:minute.
        if (lastUpdated > 0L) {
            Text(
                text = "上次更新 " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(lastUpdated)),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Only fills the field with the default address. Nothing is fetched until the user presses
        // the save-and-update button, as the message says.
        if (url != CmsSubscriptions.DEFAULT_URL) {
            TextButton(onClick = {
                url = CmsSubscriptions.DEFAULT_URL
                message = "点击保存并更新以恢复默认订阅"
            }, enabled = !busy) { Text(text = "恢复默认") }
        }
        // The first part is chosen from the stored address, not the field. For example, a
        // non-default subscription with a count of 3 and five sources reads as the subscription
        // label with 3, then "共 5/24 个片源". The 24 appears only in this text.
        Text(
            text = (if (subscriptions.address() == CmsSubscriptions.DEFAULT_URL) "随播默认订阅"
            else "订阅源 " + subscriptions.count()) + " · 共 " + sources.size + "/24 个片源",
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "片源", modifier = Modifier.weight(1f), fontSize = 22.sp, fontFamily = Serif)
            TextButton(onClick = { adding = true }) { Text(text = "添加") }
        }
        sources.forEach { source ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sources whose id starts with "sub_" get a subscription prefix so they can be
                    // told apart from built-in and custom ones.
                    Text(
                        text = if (source.id.startsWith("sub_")) "订阅 · " + source.name else source.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp
                    )
                    // Only ids with the "custom_" prefix, which the add dialog creates, can be
                    // deleted here. Other sources can only be switched off.
                    if (source.id.startsWith("custom_")) {
                        TextButton(onClick = {
                            saveSources(sources.filter { it.id != source.id })
                        }) { Text(text = "删除") }
                    }
                    // Toggling rebuilds the whole list with one copied entry and saves it, so each
                    // flip is persisted at once through saveSources.
                    Switch(checked = source.enabled, onCheckedChange = { checked ->
                        saveSources(sources.map { current ->
                            if (current.id == source.id) current.copy(enabled = checked) else current
                        })
                    })
                }
                Text(
                    text = runCatching { URI(source.url).host }.getOrNull() ?: "",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (error.isNotBlank()) Text(text = error, color = MaterialTheme.colorScheme.error)
        Spacer(modifier = Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(20.dp))
        // Takes its controller from the composition local, so the screen needs
        // LocalUpdateController to be provided above it.
        AppUpdateSection(LocalUpdateController.current)
        Text(
            text = "开源许可 · AGPL-3.0",
            modifier = Modifier.clickable { showLicense = true }.padding(top = 10.dp, bottom = 10.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(16.dp))
    }
    if (showLicense) {
        AlertDialog(
            onDismissRequest = { showLicense = false },
            confirmButton = {
                TextButton(onClick = { showLicense = false }) { Text(text = "关闭") }
            },
            title = { Text(text = "开源许可") },
            text = {
                // Falls back to the licence name when the bundled texts cannot be read.
                val text = remember {
                    // Runs each time the dialog opens, because the remembered value leaves
                    // composition with the dialog. The notice comes first, followed by a blank
                    // line and then the licence text.
                    runCatching {
                        val notice = context.assets.open("licenses/NOTICE.txt").bufferedReader().use { it.readText() }
                        val license = context.assets.open("licenses/AGPL-3.0.txt").bufferedReader().use { it.readText() }
                        notice + "\n\n" + license
                    }.getOrDefault("AGPL-3.0-or-later")
                }
                Text(
                    text = text,
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    fontSize = 12.sp
                )
            }
        )
    }
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = sourceName.trim()
                    val address = sourceUrl.trim()
                    if (name.isBlank() || address.isBlank()) {
                        // Both fields are checked after trimming, so whitespace-only input is
                        // rejected and the dialog stays open.
                        error = "请填写名称和地址"
                    } else {
                        // The millisecond timestamp gives the id its "custom_" prefix, which is
                        // what later allows deletion from the list.
                        saveSources(
                            sources + MediaSource(
                                id = "custom_" + System.currentTimeMillis(),
                                name = name,
                                url = address,
                                enabled = true
                            )
                        )
                        // saveSources writes error synchronously, so reading it here tells whether
                        // the save succeeded. Only then are the fields cleared and the dialog
                        // closed. On failure the dialog stays open and shows the message.
                        if (error.isBlank()) {
                            sourceUrl = ""
                            sourceName = ""
                            adding = false
                        }
                    }
                }) { Text(text = "确定") }
            },
            dismissButton = {
                TextButton(onClick = {
                    adding = false
                    error = ""
                }) { Text(text = "取消") }
            },
            title = { Text(text = "添加片源") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Names are capped at 30 characters as the user types.
                    OutlinedTextField(
                        value = sourceName,
                        onValueChange = { sourceName = it.take(30) },
                        label = { Text(text = "名称") },
                        singleLine = true
                    )
                    // Addresses are capped at 1000 characters. The field allows up to three
                    // visible lines so a long address stays readable.
                    OutlinedTextField(
                        value = sourceUrl,
                        onValueChange = { sourceUrl = it.take(1000) },
                        label = { Text(text = "地址") },
                        placeholder = { Text(text = "https://") },
                        maxLines = 3
                    )
                    if (error.isNotBlank()) {
                        Text(text = error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                }
            }
        )
    }
}

/*
 * Gives each Compose state used by the screens a one-line read or write function, and adds three
 * flows that change the shared source list. syncList and saveSources both put a list into the
 * sources state and then run the caller's syncList callback, in that order. saveSources writes
 * only after the store accepts the list and otherwise reports through status. subscribeAction
 * raises the subscribing flag, imports a URL in a coroutine, reloads sources from the store, then
 * lowers the flag. formatUpdate turns an epoch-millisecond stamp into a short label.
 */
// State readers and writers for the screens, plus source saving and subscription helpers.

internal fun readSources(sources: MutableState<List<MediaSource>>): List<MediaSource> = sources.value

internal fun readSourceUrl(sourceUrl: MutableState<String>): String = sourceUrl.value

private fun readSubscribing(subscribing: MutableState<Boolean>): Boolean = subscribing.value

internal fun writeSubscribing(subscribing: MutableState<Boolean>, value: Boolean) {
    subscribing.value = value
}

private fun readSubscribeError(subscribeError: MutableState<String>): String = subscribeError.value

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readEditing(editing: MutableState<Boolean>): Boolean = editing.value

internal fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

internal fun readDraftUrl(draftUrl: MutableState<String>): String = draftUrl.value

internal fun readDraftName(draftName: MutableState<String>): String = draftName.value

private fun readStatus(status: MutableState<String>): String = status.value

private fun readConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun writeConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

/**
 * Takes the list from the store rather than from memory, so the sources state matches what the
 * store returns before the callback lets dependent views rebuild.
 */
internal fun syncList(store: MediaStore, syncList: () -> Unit, sources: MutableState<List<MediaSource>>) {
    writeSources(sources, store.sources())
    syncList()
}

internal fun saveSources(
    store: MediaStore,
    syncList: () -> Unit,
    sources: MutableState<List<MediaSource>>,
    status: MutableState<String>,
    next: List<MediaSource>,
) {
    // runCatching catches any exception from setSources; on failure neither the sources state nor
    // the callback is touched, so the screen keeps the previous list.
    runCatching { store.setSources(next) }.onSuccess {
        writeSources(sources, next)
        syncList()
        // Clearing status removes an earlier save-failure message once a save succeeds.
        writeStatus(status, "")
    }.onFailure {
        // Only the status text changes here; the rejected list is not kept anywhere in state.
        writeStatus(status, "片源设置未能保存，请重试")
    }
}

private fun subscribeAction(
    scope: CoroutineScope,
    subscribing: MutableState<Boolean>,
    subscribeError: MutableState<String>,
    subscriptions: CmsSubscriptions,
    sources: MutableState<List<MediaSource>>,
    store: MediaStore,
    syncList: () -> Unit,
    sourceUrl: MutableState<String>,
) {
    // Both writes happen before the coroutine starts, so the busy flag and the cleared error show
    // at once.
    writeSubscribing(subscribing, true)
    writeSubscribeError(subscribeError, "")
    scope.launch {
        // The URL is read when the coroutine runs, not when the action is invoked.
        runCatching { subscriptions.refresh(readSourceUrl(sourceUrl)) }
            .onSuccess {
                // Sources are read back from the store instead of taken from the import result, so
                // the list shows what the store now holds.
                writeSources(sources, store.sources())
                syncList()
                // The URL field is cleared only on success, so a failed URL stays in place to be
                // corrected.
                writeSourceUrl(sourceUrl, "")
            }
            .onFailure { writeSubscribeError(subscribeError, it.message.orEmpty()) }
        // Runs after whichever branch of the Result chain ran, ending the subscribing state for
        // both outcomes.
        writeSubscribing(subscribing, false)
    }
}

private fun formatUpdate(updatedAtMillis: Long): String {
    // Zero or negative stamps mean no known update time and give an empty label.
    if (updatedAtMillis <= 0L) return ""
    // A new formatter is built per call, so no SimpleDateFormat instance is shared between
    // callers; the pattern gives two-digit month-day and 24-hour time in the default time zone.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    return formatter.format(Date(updatedAtMillis))
}

internal fun sameProgramme(candidate: VideoItem, target: VideoItem): Boolean = ProgrammeIdentity.same(candidate, target)

/**
 * Int states are written through intValue, which avoids boxing the number.
 */
private fun setTabIndex(tabIndex: MutableIntState, value: Int) {
    tabIndex.intValue = value
}

internal fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

internal fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

internal fun setSortKey(sortKey: MutableState<String>, value: String) {
    sortKey.value = value
}

internal fun setRegion(region: MutableState<String>, value: String) {
    region.value = value
}

internal fun setFeedResult(feedResult: MutableState<FeedResult>, result: FeedResult) {
    feedResult.value = result
}

internal fun setPageIndex(pageIndex: MutableIntState, value: Int) {
    pageIndex.intValue = value
}

internal fun setScrollIndex(scrollIndex: MutableIntState, value: Int) {
    scrollIndex.intValue = value
}

private fun setLoadError(loadError: MutableState<String>, value: String) {
    loadError.value = value
}

/**
 * Unlike setRefreshJob, this setter takes a non-null Job, so the active job cannot be cleared
 * through it.
 */
private fun setActiveJob(activeJob: MutableState<Job?>, value: Job) {
    activeJob.value = value
}

internal fun setDetail(detail: MutableState<VideoDetail?>, value: VideoDetail?) {
    detail.value = value
}

internal fun setVariants(variants: MutableState<List<VideoItem>>, value: List<VideoItem>) {
    variants.value = value
}

private fun setNotice(notice: MutableState<String>, value: String) {
    notice.value = value
}

private fun setRefreshJob(refreshJob: MutableState<Job?>, value: Job?) {
    refreshJob.value = value
}

private fun setHistory(history: MutableState<List<HistoryEntry>>, value: List<HistoryEntry>) {
    history.value = value
}

private fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

internal fun setGridColumns(gridColumns: MutableIntState, value: Int) {
    gridColumns.intValue = value
}

private fun setDetailTab(detailTab: MutableIntState, value: Int) {
    detailTab.intValue = value
}

private fun setSelectedSource(selectedSource: MutableIntState, value: Int) {
    selectedSource.intValue = value
}

/**
 * Private, so in this file only syncList, saveSources and subscribeAction replace the source list.
 */
private fun writeSources(sources: MutableState<List<MediaSource>>, value: List<MediaSource>) {
    sources.value = value
}

internal fun writeSourceUrl(sourceUrl: MutableState<String>, value: String) {
    sourceUrl.value = value
}

internal fun writeSubscribeError(subscribeError: MutableState<String>, value: String) {
    subscribeError.value = value
}

internal fun writeDraftUrl(draftUrl: MutableState<String>, value: String) {
    draftUrl.value = value
}

internal fun writeDraftName(draftName: MutableState<String>, value: String) {
    draftName.value = value
}

internal fun writeStatus(status: MutableState<String>, value: String) {
    status.value = value
}

/** A poster tile of the video grid: cover, title and the caller's subtitle; a tap hands the item on. */
@Composable
internal fun VideoTile(item: VideoItem, subtitle: () -> String, onClick: (VideoItem) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onClick(item) }) {
        Poster(item.cover, item.title, Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(4.dp)))
        Text(item.title, Modifier.padding(top = 6.dp), fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        val text = subtitle()
        if (text.isNotBlank()) {
            Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
