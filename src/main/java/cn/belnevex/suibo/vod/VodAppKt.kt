/*
 * Builds the app's top-level Compose screen. It holds the shared state for the section, search,
 * detail view, history, theme and messages, and passes it with setter callbacks down to
 * VodAppContent and VodBottomBar. On first composition it refreshes subscriptions that are due and
 * clears the catalog cache if sources changed. It reloads history whenever the section or
 * refreshKey changes. Back presses close the detail layer first, then the submitted search, then
 * the section, and stopping the lifecycle cancels running search and detail jobs.
 */
package cn.belnevex.suibo.vod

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

@Composable
fun VodApp(refreshKey: Int) {
    val context = LocalContext.current
    // Both are remembered without keys, so one instance of each lasts as long as VodApp stays
    // composed.
    val store = remember { MediaStore(context) }
    val repository = remember { CatalogRepository(context) }
    // Goes up by one each time the startup check sees a change in sources or subscriptions, and is
    // passed to VodAppContent.
    var sourceEpoch by remember { mutableIntStateOf(0) }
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
    var liveEnabled by remember { mutableStateOf(store.liveEnabled) }
    var themeMode by remember { mutableStateOf(store.theme) }
    // The value "dark" or "light" forces the scheme, and any other value follows the system
    // setting.
    val dark = when (themeMode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    val scheme = if (dark) darkColorScheme(primary = Color(0xFFEDBC60), onPrimary = Color(0xFF191815), background = Color(0xFF191815), surface = Color(0xFF191815), onSurface = Color(0xFFF4EFE5), surfaceVariant = Color(0xFF272521), onSurfaceVariant = Color(0xFFC2B9AA), outlineVariant = Color(0xFF484238)) else lightColorScheme(primary = Color(0xFF916019), background = Color(0xFFF8F6F0), surface = Color(0xFFF8F6F0), onSurface = Color(0xFF191815), surfaceVariant = Color(0xFFF2EFE8), onSurfaceVariant = Color(0xFF736E65), outlineVariant = Color(0xFFE8E3D9))
    // Section and both query strings use rememberSaveable and are restored after recreation.
    // Everything declared with remember below starts again from its initial value.
    var section by rememberSaveable { mutableStateOf("\u53d1\u73b0") }
    var query by rememberSaveable { mutableStateOf("") }
    // Set only through onSubmit, while query follows each edit. Back clears this value but leaves
    // query unchanged.
    var committedQuery by rememberSaveable { mutableStateOf("") }

    var searchResults by remember { mutableStateOf<FeedResult?>(null) }
    var newestFirst by remember { mutableStateOf(store.newestProgrammesFirst) }
    var searching by remember { mutableStateOf(false) }
    var searchSourceCount by remember { mutableIntStateOf(0) }
    var searchCompletedCount by remember { mutableIntStateOf(0) }
    var searchError by remember { mutableStateOf("") }
    // Kept so the back handler and the ON_STOP observer can cancel a search that is still running.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var detail by remember { mutableStateOf<VideoDetail?>(null) }
    var variants by remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    var detailLoading by remember { mutableStateOf(false) }
    var detailError by remember { mutableStateOf("") }
    var detailJob by remember { mutableStateOf<Job?>(null) }
    var history by remember { mutableStateOf<List<HistoryEntry>>(emptyList()) }
    var historyReady by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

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
                    // Clears focus from any focused field before switching sections.
                    VodBottomBar(colors = scheme, liveEnabled = liveEnabled, section = section, onSelect = { next ->
                        focusManager.clearFocus()
                        section = next
                    })
                }
            },
            snackbarHost = { SnackbarHost(hostState = snackbars) },
            containerColor = scheme.background
        ) { padding ->
            VodAppContent(
                padding = padding,
                section = section,
                onSectionChange = { section = it },
                detail = detail,
                onDetailChange = { detail = it },
                detailLoading = detailLoading,
                detailError = detailError,
                repository = repository,
                scope = appScope,
                store = store,
                focusManager = focusManager,
                context = context,
                query = query,
                onQueryChange = { query = it },
                committedQuery = committedQuery,
                onSubmit = { committedQuery = it },
                colors = scheme,
                detailJob = detailJob,
                variants = variants,
                history = history,
                searchJob = searchJob,
                searchResults = searchResults,
                searchError = searchError,
                searching = searching,
                searchSourceCount = searchSourceCount,
                searchCompletedCount = searchCompletedCount,
                message = message,
                onMessage = { message = it },
                themeMode = themeMode,
                onThemeChange = { themeMode = it },
                liveEnabled = liveEnabled,
                onLiveEnabledChange = { liveEnabled = it },
                sourceEpoch = sourceEpoch,
                newestFirst = newestFirst,
                onNewestFirstChange = { newestFirst = it },
                historyReady = historyReady
            )
        }
    }
}

/**
 * A file-private alias for the platform serif font family.
 */
private val Serif = FontFamily.Serif
