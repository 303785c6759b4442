/*
 * Plain JVM tests for two grouping rules: programmeGroups, which joins one programme across
 * sources and orders the groups, and historyGroups, which buckets entries by calendar day relative
 * to a given date and zone. Both take their inputs directly, so no Android state is involved.
 */
package cn.belnevex.suibo.vod

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class VodRulesTest {
    private fun item(source: String, id: String, title: String, year: String = "", type: String = "", updatedAt: Long = 0) =
        VideoItem(source, source, "https://$source.example/api.php/provide/vod", id, title, typeName = type, year = year, updatedAt = updatedAt)

    @Test
    fun programmeGroupsJoinOneProgrammeAcrossSourcesAndOrderByNewest() {
        // a|1 and b|7 are expected to join despite the (2021) suffix; 山海情第二季 and 流浪地球2 stay
        // separate from their namesakes.
        val items = listOf(
            item("a", "1", "山海情", "2021", "国产剧", updatedAt = 10),
            item("a", "2", "流浪地球", "2019", "科幻片", updatedAt = 50),
            item("b", "7", "山海情 (2021)", "2021", "国产剧", updatedAt = 90),
            item("b", "8", "山海情第二季", "2021", "国产剧", updatedAt = 5),
            item("c", "9", "流浪地球2", "2023", "科幻片电影", updatedAt = 20),
        )
        // With newestFirst off, groups keep the order their first item has in the input.
        val providerOrder = PlaybackOrdering.programmeGroups(items, newestFirst = false).map { group -> group.map { it.key } }
        assertEquals(listOf(listOf("a|1", "b|7"), listOf("a|2"), listOf("b|8"), listOf("c|9")), providerOrder)
        // With it on, groups sort by their newest updatedAt: a|1's group has 90 (from b|7), a|2
        // 50, c|9 20, b|8 5.
        val newest = PlaybackOrdering.programmeGroups(items, newestFirst = true).map { it.first().key }
        assertEquals(listOf("a|1", "a|2", "c|9", "b|8"), newest)
    }

    @Test
    fun historyGroupsByTodayWeekAndEarlier() {
        val today = LocalDate.of(2026, 3, 10)
        fun at(date: LocalDate, title: String) = HistoryEntry(
            PlaybackState(VideoDetail(item("a", title, title), emptyList())),
            date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
        )
        // Input order is shuffled; each entry is stamped at noon UTC on its date.
        val entries = listOf(at(today.minusDays(7), "old"), at(today, "now"), at(today.minusDays(6), "week"), at(today.plusDays(1), "future"))
        val groups = historyGroups(entries, today, ZoneOffset.UTC).map { (label, rows) -> label to rows.map { it.state.detail.item.title } }
        // Tomorrow still lands in 今天 and sorts ahead of today; six days back is 近一周 and seven days
        // back is 更早.
        assertEquals(listOf("今天" to listOf("future", "now"), "近一周" to listOf("week"), "更早" to listOf("old")), groups)
    }
}
