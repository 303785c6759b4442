/*
 * Drives the app's update check and APK install flow under Robolectric against a local scripted
 * server. The server rule starts the server, routes the update host to it and queues one manifest
 * offering version 2.1.0 before MainActivity launches, so the first update request the app makes
 * sees an offer. Each test then appends further replies in the order the app will consume them,
 * one per request. The RuleChain ordering keeps the server and the https routing alive for the
 * whole life of the activity.
 */
package cn.belnevex.suibo.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cn.belnevex.suibo.MainActivity
import cn.belnevex.suibo.update.UpdateTestServer.Companion.manifest
import cn.belnevex.suibo.update.UpdateTestServer.Reply
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * 1000 bytes counting 0 to 255 and wrapping; their SHA-256 and size go into every manifest, so
     * the cached update.apk in the install test matches the manifest it is installed against.
     */
    private val apk = ByteArray(1000) { it.toByte() }
    private lateinit var server: UpdateTestServer
    /**
     * An ExternalResource, so server start and the first queued reply happen in before(), which
     * the RuleChain runs ahead of the compose rule's activity launch.
     */
    private val serverRule = object : ExternalResource() {
        override fun before() {
            server = UpdateTestServer().apply { routeUpdateHost() }
            // The reply queue is first-in first-out; this manifest answers the first request, and
            // the test expects it to show the download button for 2.1.0 once Settings is open.
            server.replies += Reply(200, manifest(30, "2.1.0", apk).toString().toByteArray())
        }

        override fun after() = server.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(serverRule).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls up to 20 seconds until at least one semantics node shows the text; with substring set,
     * partial matches count.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checkShowsTheOfferThenUpToDateThenFailure() {
        compose.onNodeWithText("设置").performClick()
        waitFor("下载 2.1.0 更新")
        compose.onNodeWithText("发现新版本").assertExists()
        compose.onNodeWithText("随播 2.1.0", substring = true).assertExists()
        // Queued only after the offer is on screen, so the next manual check consumes it; the test
        // expects version code 29 to produce the up-to-date message naming 2.0.3.
        server.replies += Reply(200, manifest(29, "2.0.3", apk).toString().toByteArray())
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        waitFor("已是最新版本 2.0.3")
        // A 500 with no body answers the third check, which must surface the check-failed text.
        server.replies += Reply(500)
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        waitFor("检查更新失败，请稍后重试")
    }

    @Test
    fun installRecordsTheSessionAndAFailedStatusReachesTheMessage() {
        compose.onNodeWithText("设置").performClick()
        waitFor("下载 2.1.0 更新")
        val prefs = app.getSharedPreferences("suibo_updates", Context.MODE_PRIVATE)
        val file = File(app.cacheDir, "update.apk").apply { writeBytes(apk) }
        // Calls the installer directly rather than through the UI, and expects it to record a
        // session under the installer_session key.
        UpdateInstaller.install(app, file, UpdateInfo.parse(manifest(30, "2.1.0", apk).toString()))
        assertTrue(prefs.contains("installer_session"))
        // Imitates the system installer reporting STATUS_FAILURE to the receiver; the test expects
        // the failure message on screen and the recorded session key removed.
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        waitFor("安装失败，请稍后重试")
        assertFalse(prefs.contains("installer_session"))
    }
}
