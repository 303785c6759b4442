package cn.belnevex.suibo.vod

/** 测速得到的流信息。 */
data class StreamHealth(
    val height: Int = 0,
    val bitrate: Long = 0L,
    val throughputBps: Long = 0L,
    val elapsedMs: Long = 0L,
    val officialPlatform: String = "",
    val width: Int = 0,
)
