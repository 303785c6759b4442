/*
 * Tests CmsCatalog's subscription parsing and URL checks, and CmsSubscriptions' first stored
 * subscription. parse is given a loader lambda that records every URL it fetches, so the test
 * proves which nested lists were followed and in what order. endpoint is expected to throw
 * IllegalArgumentException for each address it refuses.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CmsCatalogTest {
    private fun site(api: String, type: Int = 1, searchable: Int = 1) =
        JSONObject().put("type", type).put("searchable", searchable).put("api", api).put("name", api.substringAfter("//").substringBefore('.'))

    @Test
    fun importsSearchableCmsSitesAndFollowsUrlsOneLevel() {
        // Of the eight sites only a and b are expected to survive: c has type 3, d is not
        // searchable, e is http, f ends in .local, one host holds an underscore and g lacks the
        // /api.php/provide/vod path.
        val root = JSONObject()
            .put("sites", JSONArray(listOf(
                site("https://a.example/api.php/provide/vod"),
                site("https://b.example/api.php/provide/vod/"),
                site("https://c.example/api.php/provide/vod", type = 3),
                site("https://d.example/api.php/provide/vod", searchable = 0),
                site("http://e.example/api.php/provide/vod"),
                site("https://f.local/api.php/provide/vod"),
                site("https://bad_host.example/api.php/provide/vod"),
                site("https://g.example/other/api"),
            )))
            .put("urls", JSONArray(listOf(JSONObject().put("url", "https://more.example/list.json"))))
        val more = JSONObject()
            .put("sites", JSONArray(listOf(site("https://h.example/api.php/provide/vod"))))
            .put("urls", JSONArray(listOf("https://deeper.example/list.json")))
        val loaded = mutableListOf<String>()
        val sources = CmsCatalog.parse("https://sub.example/cms.json") { url ->
            loaded += url
            when (url) {
                "https://sub.example/cms.json" -> "\uFEFF" + root
                "https://more.example/list.json" -> more.toString()
                else -> error("not served: $url")
            }
        }
        // Root sites come first, then sites from the followed list, each URL kept as written
        // including b's trailing slash.
        assertEquals(
            listOf("https://a.example/api.php/provide/vod", "https://b.example/api.php/provide/vod/", "https://h.example/api.php/provide/vod"),
            sources.map { it.url },
        )
        assertEquals(listOf("https://sub.example/cms.json", "https://more.example/list.json"), loaded)
    }

    @Test
    fun endpointRejectsHttpLocalAndMalformedHosts() {
        // Rejected: plain http, localhost and .local names, a label starting with a hyphen and an
        // IPv4 literal.
        listOf("http://a.example/cms.json", "https://x.localhost/cms.json", "https://printer.local/a", "https://localhost/a", "https://-bad.example/a", "https://1.2.3.4/a")
            .forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { CmsCatalog.endpoint(url) } }
        // Uppercase host and an explicit port 443 are accepted; the host is compared lowercased.
        assertEquals("a.example", CmsCatalog.endpoint("https://A.example:443/cms.json").host.lowercase())
    }

    @Test
    fun firstSubscriptionOnANewInstallStoresItsSources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val subscriptions = CmsSubscriptions(context)
        val incoming = listOf(MediaSource("sub_a", "a", "https://a.example/api.php/provide/vod"))
        // The third argument passes the currently stored address, taken before any subscription
        // exists on this install.
        subscriptions.store.replaceSubscription("https://sub.example/cms.json", incoming, subscriptions.address())
        assertEquals("https://sub.example/cms.json", subscriptions.address())
        // Expected store: the built-in defaults followed by the incoming sources, in that order.
        assertEquals(MediaStore.defaults + incoming, subscriptions.store.sources())
    }
}
