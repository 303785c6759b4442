/*
 * Checks CatalogRepository's search, cross-source lookup and detail parsing with the network
 * replaced by a lambda that maps each requested URL to a canned body or throws. Bodies are built
 * by vod and list in the shape the repository parses: a top-level list array of items carrying
 * vod_ fields. Each test builds its own repository with its own routes, so no routing state
 * crosses tests. Source matching in the routes is by URL prefix, so any query string the
 * repository appends still reaches the right branch.
 */
package cn.belnevex.suibo.vod

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val a = MediaSource("a", "甲", "https://a.example/api.php/provide/vod")
    /**
     * Trailing slash on purpose alongside a's bare path; both must still be queried and matched.
     */
    private val b = MediaSource("b", "乙", "https://b.example/api.php/provide/vod/")
    /**
     * No route matches this source, so every request to it throws.
     */
    private val broken = MediaSource("c", "丙", "https://c.example/api.php/provide/vod")

    /**
     * Each episode is name$url and episodes are joined by '#', so the default gives two episodes
     * on one line.
     */
    private fun vod(id: Int, name: String, type: String = "国产剧", play: String = "第1集\$https://v.example/$id/1.m3u8#第2集\$https://v.example/$id/2.m3u8") =
        JSONObject().put("vod_id", id).put("vod_name", name).put("type_name", type).put("vod_pic", "https://img.example/$id.jpg")
            .put("vod_year", "2021").put("vod_area", "大陆").put("vod_time", "2024-05-01 12:30:00")
            .put("vod_play_from", "lineA").put("vod_play_url", play)

    private fun list(vararg items: JSONObject) = JSONObject().put("list", JSONArray(items.toList())).toString()

    /**
     * The fetch lambda takes four arguments; only the URL drives the canned reply.
     */
    private fun repository(routes: (String) -> String) = CatalogRepository(ApplicationProvider.getApplicationContext()) { url, _, _, _ -> routes(url) }

    @Test
    fun searchFindsMatchingTitlesAcrossSourcesAndReportsFailures() = runBlocking {
        val repository = repository { url ->
            when {
                // Item 2 does not contain the query and item 3 does but carries type 伦理片; the test
                // expects both dropped from the results.
                url.startsWith(a.url) -> list(vod(1, "山海情"), vod(2, "别的节目"), vod(3, "山海情 激情", type = "伦理片"))
                url.startsWith(b.url) -> list(vod(7, "山海情"))
                else -> error("connection refused")
            }
        }
        // The broken source's error is expected to become exactly one failure entry starting with
        // that source's name, while the other two still return items.
        val result = repository.search("山海情", listOf(a, b, broken))
        assertEquals(listOf("a|1", "b|7"), result.items.map { it.key }.sorted())
        val item = result.items.first { it.sourceId == "a" }
        assertEquals("https://img.example/1.jpg", item.cover)
        assertEquals("2021", item.year)
        assertEquals("大陆", item.area)
        // vod_time is read as UTC+8 wall time: 2024-05-01 12:30 at +08:00 is 04:30 UTC.
        assertEquals(LocalDateTime.of(2024, 5, 1, 12, 30).toInstant(ZoneOffset.ofHours(8)).toEpochMilli(), item.updatedAt)
        assertEquals(1, result.failures.size)
        assertTrue(result.failures.single().startsWith("丙"))
    }

    @Test
    fun freshDetailsFindTheSameProgrammeOnAnotherSource() = runBlocking {
        val repository = repository { url ->
            when {
                // Only b answers keyword requests (wd=); a returns nothing, so the target's own
                // source contributes nothing.
                url.startsWith(b.url) && "wd=" in url -> list(vod(70, "山海情"), vod(71, "山海情 第二季"))
                else -> list()
            }
        }
        val target = VideoItem(a.id, a.name, a.url, "1", "山海情", typeName = "国产剧", year = "2021")
        // freshPlaybackDetails returns a Flow; toList collects every match it emits.
        val found = repository.freshPlaybackDetails(target, listOf(a, b)).toList()
        // 山海情 第二季 shares the title prefix but the test expects only the exact programme, b|70, to
        // match.
        assertEquals(listOf("b|70"), found.map { it.item.key })
        assertEquals(2, found.single().episodes.size)
    }

    @Test
    fun detailSplitsPlayGroupsIntoLinesAndEpisodes() = runBlocking {
        // Play groups are split by $$$ and paired, in order, with the names in vod_play_from split
        // the same way.
        val play = "第1集\$https://x.example/1.m3u8#第2集\$https://x.example/2.m3u8#第3集\$https://x.example/3.m3u8\$\$\$第1集\$https://y.example/1.m3u8"
        val repository = repository { url ->
            assertTrue(url, url.contains("ac=detail&ids=9"))
            list(vod(9, "山海情", play = play).put("vod_play_from", "lineA\$\$\$lineB"))
        }
        val detail = repository.detail(a, "9")
        assertEquals(listOf("lineA", "lineB"), detail.lines.map { it.name })
        assertEquals(listOf("第1集", "第2集", "第3集"), detail.lines[0].episodes.map { it.name })
        assertEquals("https://y.example/1.m3u8", detail.lines[1].episodes.single().url)
    }
}
