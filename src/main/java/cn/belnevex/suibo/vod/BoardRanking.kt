/*
 * Scores video items by their heat rank within a source and category plus recency. It then keeps
 * the top-scoring item of each group from ProgrammeIdentity.groups, ordered by score.
 */
package cn.belnevex.suibo.vod

import kotlin.math.max
import org.json.JSONObject

object BoardRanking {
    const val PREVIEW_LIMIT = 10

    /** 依次读取各热度字段，取第一个有限的正数，否则为 0。 */
    fun parseHeat(value: JSONObject): Double =
        listOf("vod_hits_week", "vod_hits", "hot", "heat").firstNotNullOfOrNull { key ->
            value.optString(key).toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
        } ?: 0.0

    /** 按节目聚合，节目按最高得分排序，每个节目只保留得分最高的入口。 */
    fun rank(items: List<VideoItem>, now: Long = System.currentTimeMillis()): List<VideoItem> {
        val bySource = items.groupBy { "${it.sourceId}|${it.typeName}" }
        val scores = items.associateWith { item ->
            val sourceHeats = bySource.getValue("${item.sourceId}|${item.typeName}")
                .map { it.heat }.filter { it > 0 }.distinct().sorted()
            // Heat is the item's position among its group's distinct positive heats divided by
            // their count, so heats 5, 9 and 20 give 9 a score of 2/3.
            val heat = if (item.heat <= 0) 0.0 else {
                (sourceHeats.indexOf(item.heat) + 1.0) / sourceHeats.size.coerceAtLeast(1)
            }
            // Only update times from 1 to now count, and an update one week old yields 1/(1+1) =
            // 0.5.
            val freshness = if (item.observedUpdateAt in 1..now) {
                val weeks = (now - item.observedUpdateAt) / 86_400_000.0 / 7.0
                1.0 / (1.0 + weeks)
            } else 0.0
            heat * 0.6 + max(item.freshness.coerceIn(0.0, 1.0), freshness) * 0.4
        }
        return ProgrammeIdentity.groups(items).sortedByDescending { group ->
            group.maxOf { scores[it] ?: 0.0 }
        }.map { group -> group.maxBy { scores[it] ?: 0.0 } }
    }
}
