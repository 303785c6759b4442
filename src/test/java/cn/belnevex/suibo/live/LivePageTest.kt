package cn.belnevex.suibo.live

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.belnevex.suibo.MainActivity
import cn.belnevex.suibo.vod.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun turningLiveOnShowsTheSeedChannelsAndATapPlaysOne() {
        compose.onNodeWithText("设置").performClick()
        waitFor("开启直播")
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor("直播")
        compose.onNodeWithText("直播").performClick()
        waitFor("CCTV-1")
        compose.onNodeWithText("央视").assertExists()
        waitFor("更新未完成，已保留原有频道")
        compose.onNodeWithText("3 个频道").assertExists()
        compose.onNodeWithText("CCTV-13").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component?.className)
        assertEquals("cctv13", started.getStringExtra("live"))
    }
}
