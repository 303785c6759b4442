/*
 * Runs VideoPlayerActivity under Robolectric against one CMS stub, launching it from the Intent
 * that the app's own open helpers start rather than building intents by hand. until advances the
 * main looper in 10 ms steps while real time passes, so both player callbacks and background work
 * make progress, and fails after 30 seconds. The tests cover playback with position saving,
 * failover to another candidate URL, moving to the next episode, resuming from history and live
 * line ordering. Each test must call started, because close uses the controller it sets.
 */
package cn.belnevex.suibo.vod

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import cn.belnevex.suibo.live.LiveCatalog
import cn.belnevex.suibo.live.LiveLineHealth
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @get:Rule
    val stub = StubCms(count = 1)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh MediaStore on each read, so assertions see what the activity persisted.
     */
    private val store get() = MediaStore(app)

    /**
     * One line holding one episode on the stub's source; item id 1 gives the key custom_0|1.
     */
    private fun state(episodeUrl: String, positionMs: Long = 0): PlaybackState {
        val source = stub.sources.single()
        val item = VideoItem(source.id, source.name, source.url, "1", "山海情", typeName = "国产剧", year = "2021")
        return PlaybackState(VideoDetail(item, listOf(PlayLine("高清线路", listOf(Episode("第1集", episodeUrl))))), positionMs = positionMs)
    }

    private fun url(path: String) = stub.servers.single().base() + path

    private lateinit var controller: ActivityController<VideoPlayerActivity>

    @After
    fun close() {
        // Finishes the lifecycle so the activity releases its player between tests.
        controller.pause().stop().destroy()
    }

    private fun started(open: () -> Unit): VideoPlayerActivity {
        open()
        // The open helpers call startActivity; Robolectric records the Intent and this pops it.
        val intent: Intent = shadowOf(app).nextStartedActivity
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the looper alone would not let network or decoder threads advance; the short
            // sleep gives them real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * STATE_ENDED is accepted too, so a clip that already finished still counts as ready.
     */
    private val VideoPlayerActivity.ready get() = player?.playbackState == Player.STATE_READY || player?.playbackState == Player.STATE_ENDED

    @Test
    fun openPlaysTheEpisodeAndLeavingRecordsItsPosition() {
        val activity = started { VideoPlayerActivity.open(app, state(url("/media/1/0/0.m3u8"))) }
        until { activity.ready }
        assertEquals(url("/media/1/0/0.m3u8"), activity.currentUrl)
        activity.player!!.seekTo(1_200)
        until { activity.player!!.currentPosition >= 1_200 }
        // Pausing is expected to write history with the reached position and a known duration.
        controller.pause()
        val entry = store.history().single()
        assertEquals("custom_0|1", entry.state.detail.item.key)
        assertTrue(entry.state.positionMs >= 1_200)
        assertTrue(entry.state.durationMs > 0)
    }

    @Test
    fun failedUrlMovesPlaybackToTheNextCandidate() {
        // Adds a disabled source at an unreachable loopback port next to the stub's source.
        store.setSources(store.sources() + MediaSource("off", "停用片源", "http://127.0.0.1:1/api.php/provide/vod", enabled = false))
        // 9.m3u8 is expected to fail on the stub, so the activity must record it in failedUrls and
        // move on to 0.m3u8 from its candidates.
        val activity = started { VideoPlayerActivity.open(app, state(url("/media/1/0/9.m3u8"))) }
        until { activity.ready && activity.currentUrl == url("/media/1/0/0.m3u8") }
        assertEquals(setOf(url("/media/1/0/9.m3u8")), activity.failedUrls)
        assertTrue(activity.candidates.any { it.url == url("/media/1/0/0.m3u8") })
        val lines = ArrayList<View>()
        // Exactly one view whose text contains 线路 must exist; clicking it must open the source
        // picker dialog.
        activity.window.decorView.findViewsWithText(lines, "线路", View.FIND_VIEWS_WITH_TEXT)
        lines.single().performClick()
        assertTrue(activity.sourcePicker!!.dialog.isShowing)
    }

    @Test
    fun endedEpisodePlaysTheNextOneUntilTheLastOfItsLine() {
        val first = state(url("/media/1/0/0.m3u8"))
        val line = PlayLine("高清线路", listOf(Episode("第1集", url("/media/1/0/0.m3u8")), Episode("第2集", url("/media/1/0/1.m3u8"))))
        // Replaces the single-episode line with a two-episode one, keeping the rest of the state.
        val activity = started { VideoPlayerActivity.open(app, first.copy(detail = first.detail.copy(lines = listOf(line)))) }
        until { activity.currentUrl == url("/media/1/0/1.m3u8") && activity.ready }
        // After episode 2 ends nothing further plays, since it is the last of its line.
        until { activity.player!!.playbackState == Player.STATE_ENDED }
        assertEquals(url("/media/1/0/1.m3u8"), activity.currentUrl)
        controller.pause()
        // The stored history holds a line trimmed to the current episode, here 第2集.
        assertEquals("第2集", store.history().single().state.detail.lines.single().episodes.single().name)
    }

    @Test
    fun openHistoryResumesAtTheStoredPosition() {
        // Recorded first so openHistory finds an entry at 1500 ms to resume from.
        store.recordHistory(state(url("/media/1/0/0.m3u8"), positionMs = 1_500))
        val activity = started { VideoPlayerActivity.openHistory(app, store.history().single()) }
        until { activity.ready }
        assertTrue(activity.player!!.currentPosition >= 1_500)
    }

    @Test
    fun openLivePlaysTheHealthiestLineThenTheNext() = runBlocking {
        // Two lines for one channel on .invalid hosts, which never resolve, so every attempt
        // fails.
        val playlist = "#EXTM3U\n#EXTINF:-1,CCTV-5+\nhttps://first.invalid/5p.m3u8\n#EXTINF:-1,CCTV-5+\nhttps://second.invalid/5p.m3u8\n"
        // The loader serves the playlist only for URLs containing Collect-IPTV and throws for the
        // rest; refresh stores the resulting channel list.
        LiveCatalog(app) { url -> if ("Collect-IPTV" in url) playlist else error("offline") }.refresh()
        val health = LiveLineHealth(app)
        // A recorded success ranks the second line first.
        health.recordSuccess("cctv5plus", "https://second.invalid/5p.m3u8")
        val activity = started { VideoPlayerActivity.openLive(app, "cctv5plus") }
        // currentUrl becomes null once every line has failed.
        until { activity.currentUrl == null }
        // The failure order proves the healthier line was tried first.
        assertEquals(listOf("https://second.invalid/5p.m3u8", "https://first.invalid/5p.m3u8"), activity.failedUrls.toList())
        assertEquals(emptyList<String>(), health.ordered("cctv5plus", activity.liveUrls))
        // Live playback must leave no history entry.
        assertTrue(store.history().isEmpty())
    }
}
