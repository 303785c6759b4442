package cn.belnevex.suibo.live

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveCatalogTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val collect = """
        #EXTM3U
        #EXTINF:-1 group-title="体育",CCTV-5+ 体育赛事
        https://a.example.com/5p/1.m3u8
        #EXTINF:-1,CCTV5+
        https://a.example.com/5p/2.m3u8
        #EXTINF:-1,CCTV-5+
        https://b.example.com/5p.m3u8
        #EXTINF:-1,CCTV-5+
        https://c.example.com/5p.m3u8
        #EXTINF:-1,CCTV-4K
        https://a.example.com/4k.m3u8
        #EXTINF:-1,CCTV-13 高清
        http://192.168.1.2/cctv13.m3u8
        #EXTINF:-1,CCTV-6
        http://69.30.245.50/live/cctv6.m3u8
        #EXTINF:-1,CGTN
        https://a.example.com/cgtn.m3u8
        #EXTINF:-1 tvg-id="FZTV1.cn",福州新闻综合
        https://a.example.com/fz1.m3u8
        #EXTINF:-1,东方卫视 HD
        https://a.example.com/dongfang.m3u8
    """.trimIndent()
    private val freeTv = """
        #EXTM3U
        #EXTINF:-1 tvg-country="CN" group-title="China",CCTV-13
        https://f.example.com/cctv13.m3u8
        #EXTINF:-1 tvg-country="US" group-title="USA",CCTV-2
        https://f.example.com/cctv2.m3u8
    """.trimIndent()

    private fun catalog(vararg served: Pair<String, String>) = LiveCatalog(context) { url ->
        served.firstOrNull { url.contains(it.first) }?.second ?: error("offline: $url")
    }

    @Test
    fun refreshParsesPlaylistsMergesWithTheSeedAndKeepsTheCache() = runBlocking {
        val first = catalog("Collect-IPTV" to collect, "Free-TV" to freeTv)
        val channels = first.refresh()
        assertTrue(first.lastRefreshSuccessful)
        assertEquals(listOf("cctv1", "cctv4k", "cctv5plus", "cctv13", "dongfang", "hunan"), channels.map { it.id })
        val byId = channels.associateBy { it.id }
        assertEquals("CCTV-5+", byId.getValue("cctv5plus").name)
        assertEquals(listOf("https://a.example.com/5p/1.m3u8", "https://b.example.com/5p.m3u8", "https://c.example.com/5p.m3u8"), byId.getValue("cctv5plus").urls)
        assertEquals(listOf("https://live.example.com/cctv13/index.m3u8", "https://f.example.com/cctv13.m3u8"), byId.getValue("cctv13").urls)
        assertEquals("卫视", byId.getValue("dongfang").group)

        val failed = catalog()
        assertEquals(channels, failed.refresh())
        assertFalse(failed.lastRefreshSuccessful)
        assertEquals(channels, LiveCatalog(context).cached())
    }

    @Test
    fun seedShowsBeforeAnyRefresh() {
        assertEquals(listOf("cctv1", "cctv13", "hunan"), LiveCatalog(context).cached().map { it.id })
    }
}
