/*
 * Holds one video listing from a source, with optional fields defaulting to empty or zero.
 */
package cn.belnevex.suibo.vod

data class VideoItem(
    val sourceId: String,
    val sourceName: String,
    val sourceUrl: String,
    val id: String,
    val title: String,
    val cover: String = "",
    val typeName: String = "",
    val year: String = "",
    val area: String = "",
    val remarks: String = "",
    val description: String = "",
    val updatedAt: Long = 0L,
    val romance: Boolean = false,
    val region: String = "",
    val heat: Double = 0.0,
    val freshness: Double = 0.0,
    val observedUpdateAt: Long = 0L,
) {
    /**
     * Prefixing the source id keeps equal item ids from different sources apart, e.g. "a|7" versus
     * "b|7".
     */
    val key: String get() = "$sourceId|$id"
}
