/*
 * Compose UI tests of MainActivity's on-demand screens (search, detail, history and settings)
 * against two CMS stubs. The StubCms hook enables live and records three history entries 5 ms
 * apart, so their timestamps differ and 山海情, recorded last, is the newest. The RuleChain creates
 * the stubs and store contents before the activity launches; store builds a fresh MediaStore on
 * each read so tests see what the UI persisted, and nextStarted pops Intents the screens start.
 * Tests also write to the store directly to change sources mid-flow and check that the UI follows.
 */
package cn.belnevex.suibo.vod

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cn.belnevex.suibo.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VodScreensTest {
    private val stub = StubCms { store ->
        store.liveEnabled = true
        listOf("流浪地球" to 3, "向往的生活" to 4, "山海情" to 1).forEach { (title, id) ->
            val item = VideoItem("custom_0", "片源1", "http://127.0.0.1/api.php/provide/vod", id.toString(), title)
            store.recordHistory(PlaybackState(VideoDetail(item, listOf(PlayLine("高清线路", listOf(Episode("第1集", "http://127.0.0.1/x.m3u8"))))), positionMs = 90_000))
            // Keeps record times distinct so history order is stable.
            Thread.sleep(5)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val store get() = MediaStore(ApplicationProvider.getApplicationContext())

    private fun nodes(text: String) = compose.onAllNodesWithText(text)

    private fun waitFor(text: String) = compose.waitUntil(20_000) { nodes(text).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteractionCollection.count() = fetchSemanticsNodes().size

    /**
     * Clearing first keeps repeated searches from appending to the previous query.
     */
    private fun search(query: String) {
        compose.onNodeWithContentDescription("搜索影片或节目").performTextClearance()
        compose.onNodeWithContentDescription("搜索影片或节目").performTextInput(query)
        compose.onNodeWithText("搜索").performClick()
    }

    /**
     * Sends back through the activity's dispatcher on its own thread, as a system back press
     * would.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun nextStarted() = shadowOf(compose.activity).nextStartedActivity

    @Test
    fun startShowsLiveTabReloadsHistoryOnResumeAndEmptiesPostersOnStop() {
        compose.onNodeWithText("直播").assertExists()
        // Removed behind the UI's back; the list must reload on resume so 流浪地球 disappears.
        store.removeHistories(setOf("custom_0|3"))
        Posters.cache.put("k", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // Moving to CREATED stops the activity, which must empty the poster cache.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(0, Posters.cache.size())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { nodes("流浪地球").count() == 0 }
        assertTrue(nodes("山海情").count() > 0)
    }

    @Test
    fun searchGroupsResultsBySourceAndOrdersThem() {
        // 123 characters are typed; the field must cap its text at 100.
        compose.onNodeWithContentDescription("搜索影片或节目").performTextInput("山海情" + "x".repeat(120))
        assertEquals(100, compose.onAllNodesWithText("山海情", substring = true).fetchSemanticsNodes()
            .first { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.EditableText) }
            .config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text.length)
        compose.onNodeWithContentDescription("清空搜索").performClick()
        compose.onNodeWithContentDescription("搜索影片或节目").performTextInput("山海情")
        compose.onNodeWithContentDescription("搜索影片或节目").performImeAction()
        waitFor("已查询 2 个已启用片源")
        // The stubs' two matching items merge into one programme with 23 episodes in all.
        compose.onNodeWithText("2 个来源 · 全23集").assertExists()
        compose.onNodeWithText("“山海情”").assertExists()
        // The sort toggle flips to 最新 and is persisted in newestProgrammesFirst.
        compose.onNodeWithText("最老").performClick()
        waitFor("最新")
        assertTrue(store.newestProgrammesFirst)
        // Leaving the search returns to the home list.
        compose.onNodeWithText("现在就取消").performClick()
        waitFor("最近播放")
    }

    @Test
    fun emptySearchStatesFollowTheirOrder() {
        // Port 9 on loopback is expected to refuse connections.
        val (working, closed) = stub.sources[0] to MediaSource("custom_9", "坏片源", "http://127.0.0.1:9/api.php/provide/vod")
        // The only source disabled gives the no-enabled-sources message.
        store.setSources(listOf(working.copy(enabled = false)))
        search("山海情")
        waitFor("还没有启用的片源")
        store.setSources(listOf(closed))
        // The empty-state button leads to Settings; returning to 发现 must keep the query but show
        // no retry button.
        compose.onNodeWithText("打开设置").performClick()
        waitFor("外观")
        compose.onNodeWithText("发现").performClick()
        compose.onNodeWithText("“山海情”").assertExists()
        compose.onNodeWithText("重新搜索").assertDoesNotExist()
        back()
        search("山海情")
        // Every enabled source unreachable gives the connection message.
        waitFor("片源暂时无法连接，请检查网络后再试")
        store.setSources(listOf(working, closed))
        // Retrying with one working and one refused source reports success with a
        // partial-availability note.
        compose.onNodeWithText("重新搜索").performClick()
        waitFor("已查询 2 个已启用片源 · 部分来源暂不可用")
        store.setSources(listOf(working))
        back()
        search("不存在的节目")
        waitFor("没有找到匹配的影片或节目，可以试试其他片名")
    }

    @Test
    fun detailShowsTheProgrammeAndPlaysIt() {
        search("山海情")
        waitFor("2 个来源 · 全23集")
        compose.onNodeWithText("2 个来源 · 全23集").performClick()
        waitFor("播放来源")
        // Year, area and type joined with separators.
        compose.onNodeWithText("2021 · 大陆 · 国产剧").assertExists()
        // Stub detail yields three episodes on the shown line.
        compose.onNodeWithText("选集 · 3").assertExists()
        assertTrue(nodes("片源1").count() + nodes("片源2").count() >= 2)
        // Flips episode order and persists it in newestEpisodesFirst.
        compose.onNodeWithText("片源顺序 ↑").performScrollTo().performClick()
        assertTrue(store.newestEpisodesFirst)
        compose.onNodeWithText("立即播放").performClick()
        val started = nextStarted()
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        // The player Intent carries the state as JSON in the state extra, decoded the same way the
        // player reads it.
        val state = MediaStore.decodeState(JSONObject(started.getStringExtra("state")!!))
        assertTrue(state.playWhenReady)
        assertEquals("第1集", state.episodeLabel())
    }

    @Test
    fun backClosesDetailThenSearchThenSection() {
        search("山海情")
        waitFor("2 个来源 · 全23集")
        compose.onNodeWithText("2 个来源 · 全23集").performClick()
        waitFor("播放来源")
        back()
        waitFor("2 个来源 · 全23集")
        back()
        waitFor("最近播放")
        assertEquals(0, nodes("“山海情”").count())
        compose.onNodeWithText("设置").performClick()
        waitFor("外观")
        back()
        waitFor("最近播放")
    }

    @Test
    fun historyPlaysRemovesAndManagesEntries() {
        waitFor("最近播放")
        assertEquals(1, nodes("山海情").count())
        // 播放 nodes follow history order, newest first (山海情, 向往的生活, 流浪地球), so index 1 is 向往的生活; the
        // semantics action fires without scrolling.
        compose.onAllNodesWithText("播放")[1].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("向往的生活", MediaStore.decodeState(JSONObject(nextStarted().getStringExtra("state")!!)).detail.item.title)
        compose.onAllNodesWithText("播放")[0].performScrollTo().performClick()
        assertEquals("山海情", MediaStore.decodeState(JSONObject(nextStarted().getStringExtra("state")!!)).detail.item.title)
        compose.onAllNodesWithContentDescription("更多操作")[0].performScrollTo().performClick()
        compose.onNodeWithText("移除").performClick()
        // Remove needs a confirm step before the entry is deleted from the store.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(20_000) { store.history().size == 2 && nodes("山海情").count() == 0 }
        // Opens the full history; all remaining entries were recorded today.
        compose.onNodeWithText("全部").performScrollTo().performClick()
        waitFor("观看历史")
        compose.onNodeWithText("今天").assertExists()
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("全选").performClick()
        // The delete label carries the selected count, 2 after selecting all.
        compose.onNodeWithText("删除（2）").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor("暂无观看历史")
        assertTrue(store.history().isEmpty())
    }

    @Test
    fun settingsChangeThemeLiveSourcesAndSubscription() {
        compose.onNodeWithText("设置").performClick()
        waitFor("外观")
        compose.onNodeWithText("深色").performClick()
        assertEquals("dark", store.theme)
        // The first toggle is the live switch; turning it off removes the 直播 tab.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(5_000) { nodes("直播").count() == 0 }
        assertFalse(store.liveEnabled)
        // The second toggle disables custom_0.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertFalse(store.sources().first { it.id == "custom_0" }.enabled)
        compose.onNodeWithText("添加").performScrollTo().performClick()
        // Confirming with empty fields must show the validation text.
        compose.onNodeWithText("确定").performClick()
        assertTrue(nodes("请填写名称和地址").count() > 0)
        compose.onNodeWithText("名称").performTextInput("新片源")
        compose.onNodeWithText("地址").performTextInput("https://new.example/api.php/provide/vod")
        compose.onNodeWithText("确定").performClick()
        // A new source must get a custom_ id and start enabled.
        compose.waitUntil(5_000) { store.sources().any { it.name == "新片源" && it.id.startsWith("custom_") && it.enabled } }
        compose.onNodeWithText("随播默认订阅", substring = true).performScrollTo()
        // The subscription field is found by its current text, the default URL.
        compose.onNodeWithText(CmsSubscriptions.DEFAULT_URL).performTextClearance()
        // A .invalid host cannot resolve, so saving must report a failed refresh.
        compose.onNodeWithText("订阅地址").performTextInput("https://sub.invalid/cms.json")
        compose.onNodeWithText("保存并更新").performScrollTo().performClick()
        waitFor("刷新失败，网络或订阅不可用")
        // Reset restores the default and prompts to save.
        compose.onNodeWithText("恢复默认").performScrollTo().performClick()
        waitFor("点击保存并更新以恢复默认订阅")
        compose.onNodeWithText("检查更新").assertExists()
        compose.onNodeWithText("开源许可 · AGPL-3.0").performScrollTo().performClick()
        waitFor("AGPL-3.0-or-later")
    }

    @Test
    fun postersLoadCoversIntoTheCache() {
        Posters.cache.evictAll()
        search("流浪地球")
        waitFor("已查询 2 个已启用片源")
        // Poster cache keys are expected to start with the stub's address prefix and contain the
        // poster path followed by |.
        compose.waitUntil(20_000) { Posters.cache.snapshot().keys.any { it.startsWith(stub.servers[0].base().substringBefore(":1")) && it.contains("/media/poster.png|") } }
    }
}
