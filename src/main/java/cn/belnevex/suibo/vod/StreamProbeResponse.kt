/*
 * Holds one probe request's status, body bytes, redirect count and final URI.
 */
package cn.belnevex.suibo.vod

import java.net.URI

data class StreamProbeResponse(
    val code: Int,
    val contentType: String,
    val bytes: ByteArray,
    val redirects: Int,
    val finalUri: URI,
    val totalBytes: Long,
)
