package cn.belnevex.suibo.live

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveLineHealthTest {
    private var now = 1_000_000_000L
    private val health = LiveLineHealth(ApplicationProvider.getApplicationContext()) { now }
    private val urls = listOf("https://a.example.com/1.m3u8", "https://b.example.com/1.m3u8", "https://c.example.com/1.m3u8")
    private val minute = 60_000L

    @Test
    fun coolsFailedLinesPrefersRecentSuccessesPerNetworkAndPrunes() {
        health.recordSuccess("cctv1", urls[2], "wifi")
        assertEquals(listOf(urls[2], urls[0], urls[1]), health.ordered("cctv1", urls, "wifi"))
        assertEquals(urls, health.ordered("cctv1", urls, "cellular"))

        health.recordFailure("cctv1", urls[0], "wifi")
        assertEquals(listOf(urls[2], urls[1]), health.ordered("cctv1", urls, "wifi"))
        now += minute
        assertEquals(listOf(urls[2], urls[0], urls[1]), health.ordered("cctv1", urls, "wifi"))
        health.recordFailure("cctv1", urls[0], "wifi")
        now += 5 * minute - 1
        assertEquals(2, health.ordered("cctv1", urls, "wifi").size)
        now += 1
        health.recordFailure("cctv1", urls[0], "wifi")
        health.recordFailure("cctv1", urls[0], "wifi")
        now += 15 * minute - 1
        assertEquals(2, health.ordered("cctv1", urls, "wifi").size)
        now += 1
        assertEquals(3, health.ordered("cctv1", urls, "wifi").size)
        urls.forEach { health.recordFailure("cctv1", it, "wifi") }
        assertEquals(emptyList<String>(), health.ordered("cctv1", urls, "wifi"))

        now += 7 * 24 * 60 * minute + 1
        health.recordSuccess("cctv1", urls[1], "wifi")
        assertEquals(listOf(urls[1], urls[0], urls[2]), health.ordered("cctv1", urls, "wifi"))
        repeat(205) { now += 1; health.recordFailure("ch$it", urls[0], "wifi") }
        assertEquals(urls, health.ordered("cctv1", urls, "wifi"))
    }
}
