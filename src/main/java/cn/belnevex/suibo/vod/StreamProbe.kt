/*
 * Checks whether a URL serves playable video and estimates its quality, returning a StreamHealth
 * or null. inspect sets a nanosecond deadline and calls inspectUrl, which fetches the first bytes
 * through request. A body that is not an HLS manifest goes to inspectSample. For a media playlist,
 * its key, init section and first segment are fetched and checked, and a master playlist recurses
 * into its best variants. Every fetch goes through request, which bounds the body and follows
 * redirects itself, with one redirect count and one deadline shared across the probe.
 * looksLikeMedia gates each accepted media payload, and sampledDimensions reads width and height
 * from an H.264 SPS.
 */
package cn.belnevex.suibo.vod

import androidx.media3.container.NalUnitUtil
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * When transport is set, it replaces the HttpURLConnection path after the URL and deadline checks
 * in request. It gets the URI, Range header, redirect count, deadline and ioTimeoutMs, so redirect
 * following and onRequest reporting are then up to it.
 */
internal class StreamProbe(
    private val ioTimeoutMs: Int = 2_500,
    val totalBudgetMs: Long = 7_000,
    private val onRequest: ((host: String, code: Int, error: String) -> Unit)? = null,
    private val transport: (suspend (URI, String?, Int, Long, Int) -> StreamProbeResponse)? = null,
) {
    /**
     * The coroutine timeout and the nanosecond deadline use the same budget, so both stop at about
     * the same time. A URL rejected by safeUri yields null, but an IOException from the first
     * request is not caught here and reaches the caller.
     */
    suspend fun inspect(url: String): StreamHealth? = withTimeoutOrNull(totalBudgetMs) { withContext(Dispatchers.IO) { inspectUrl(safeUri(url) ?: return@withContext null, 0, 0, System.nanoTime(), System.nanoTime() + totalBudgetMs * 1_000_000) } }

    /**
     * redirects and deadline come from the caller's chain, so nested playlists draw on the same
     * limits. depth counts master-to-variant hops.
     */
    internal suspend fun inspectUrl(uri: URI, redirects: Int, depth: Int, started: Long, deadline: Long): StreamHealth? {
        coroutineContext.ensureActive()
        if (depth > MAX_MANIFEST_DEPTH || redirects > MAX_REDIRECTS) return null
        // A path ending in .m3u8 is fetched whole, up to MANIFEST_LIMIT, and fails if larger.
        // Anything else asks only for the first 64 KiB, because it may be a raw media file.
        val initial = request(uri, if (uri.path?.lowercase(Locale.ROOT)?.endsWith(".m3u8") == true) null else "bytes=0-65535", redirects, deadline)
        if (initial.code !in 200..299) return null
        val text = initial.bytes.toString(Charsets.UTF_8)
        // The body is checked for the manifest header after leading whitespace is trimmed.
        // Otherwise it is judged as a media sample.
        if (!text.trimStart().startsWith("#EXTM3U")) return inspectSample(uri, initial, started)
        if (initial.bytes.isEmpty() || initial.bytes.size > MANIFEST_LIMIT || text.contains("<html", true) || text.contains("METHOD=SAMPLE-AES", true)) return null
        for (line in text.lines()) if (line.startsWith("#EXT-X-KEY", true)) {
            val format = Regex("KEYFORMAT=(\"[^\"]+\"|[^,]+)", RegexOption.IGNORE_CASE).find(line)?.groupValues?.get(1)?.trim('"')?.lowercase(Locale.ROOT)
            // A key tag without KEYFORMAT, or with the identity format, is accepted. Any other
            // format rejects the whole playlist.
            if (format !in setOf(null, "identity")) return null
        }
        val finalBase = initial.finalUri
        val variants = parseVariants(text, finalBase)
        if (variants.isEmpty()) {
            val media = firstMediaUri(text, finalBase) ?: return null
            // checkKeys returning null, for example for an unsupported METHOD or a key that is not
            // 16 bytes, fails the probe. METHOD=NONE gives a null key, so no decryption happens.
            val key = if (text.contains("#EXT-X-KEY", true)) checkKeys(text, finalBase, initial.redirects, deadline) ?: return null else null
            // Only the first EXT-X-MAP init section is fetched. It must be a 2xx response and pass
            // looksLikeMedia, or the probe fails.
            text.lines().firstOrNull { it.startsWith("#EXT-X-MAP", true) }?.substringAfter(':')?.let { attr(it, "URI")?.trim('"')?.let(finalBase::resolve) }?.let { auxUri ->
                val aux = request(auxUri, "bytes=0-65535", initial.redirects, deadline)
                if (aux.code !in 200..299 || aux.bytes.isEmpty() || aux.bytes.size > SEGMENT_LIMIT || !looksLikeMedia(aux.bytes)) return null
            }
            // The timer starts here so that the reported rate covers only the segment download,
            // not the manifest and key requests.
            val speedStarted = System.nanoTime()
            val segment = request(media, "bytes=0-65535", initial.redirects, deadline)
            if (segment.code !in 200..299 || segment.bytes.isEmpty() || segment.bytes.size > SEGMENT_LIMIT) return null
            // With a key, only the decrypted bytes are judged. A decryption failure rejects the
            // stream.
            val decrypted = key?.key?.let { decrypt(segment.bytes, it, key.iv) ?: return null } ?: segment.bytes
            if (!looksLikeMedia(decrypted)) return null
            val duration = EXTINF_TAG.find(text)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            // Bitrate uses the full segment size from the response headers, not the 64 KiB sample.
            // Example: 1,000,000 bytes over an EXTINF of 4.0 gives 2,000,000 bits per second.
            val bitrate = if (segment.totalBytes > 0 && duration > 0) (segment.totalBytes * 8 / duration).toLong() else 0L
            val dimensions = sampledDimensions(decrypted)
            // dimensions is (width, height), so its second value is passed first and its first
            // value last.
            return StreamHealth(dimensions.second, bitrate, rate(segment.bytes.size, speedStarted), 0, CatalogRules.officialPlatform(initial.finalUri.toString()), dimensions.first)
        }
        // Example: variants at 1080p/5 Mbps, 1080p/8 Mbps and 720p give the order 8 Mbps, 5 Mbps,
        // 720p. At most three are tried, and the first to return non-null wins.
        return variants.sortedWith(compareByDescending<Variant> { it.height }.thenByDescending { it.bandwidth })
            .take(MAX_VARIANT_TRIES).firstNotNullOfOrNull { variant ->
                (try { inspectUrl(variant.uri, initial.redirects, depth + 1, started, deadline) } catch (error: IOException) { null })?.let { it to variant }
            }?.let { (health, variant) -> health.copy(height = health.height.takeIf { it > 0 } ?: variant.height, width = health.width.takeIf { it > 0 } ?: variant.width, bitrate = maxOf(health.bitrate, variant.bandwidth)) }
    }

    private fun inspectSample(uri: URI, response: StreamProbeResponse, started: Long): StreamHealth? {
        val lowerPath = uri.path?.lowercase(Locale.ROOT) ?: return null
        if (response.contentType.contains("text/html", false) || lowerPath.endsWith(".html", false)) return null
        if (!looksLikeMedia(response.bytes)) return null
        val dimensions = sampledDimensions(response.bytes)
        // The rate here is measured from the probe's start time, which is passed in, and bitrate
        // is always 0.
        return StreamHealth(dimensions.second, 0, rate(response.bytes.size, started), 0, CatalogRules.officialPlatform(response.finalUri.toString()), dimensions.first)
    }

    private suspend fun request(uri: URI, range: String?, redirects: Int, deadline: Long): StreamProbeResponse {
        // Checked on every hop, including each redirect target, because request recurses for
        // redirects.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.userInfo != null || uri.host.isNullOrBlank()) throw IOException("unsafe URL")
        coroutineContext.ensureActive()
        if (System.nanoTime() >= deadline) throw IOException("probe timeout")
        transport?.let { return it(uri, range, redirects, deadline, ioTimeoutMs) }
        // The timeout is whatever remains of the deadline, clamped between 1 ms and ioTimeoutMs.
        val remaining = ((deadline - System.nanoTime()) / 1_000_000).coerceAtLeast(1).coerceAtMost(ioTimeoutMs.toLong()).toInt()
        val connection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = remaining; readTimeout = remaining; useCaches = false; requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/122 Safari/537.36 Suibo/0.3")
            setRequestProperty("Accept", "application/vnd.apple.mpegurl, video/*, */*")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
            if (range != null) setRequestProperty("Range", range)
        }
        try {
            val status = connection.responseCode
            // Every response is reported with its status, including redirects and error codes.
            onRequest?.invoke(uri.host, status, "")
            if (status in 300..399) {
                val location = connection.getHeaderField("Location") ?: throw IOException("redirect without location")
                // The count is shared with later requests through the returned redirects value, so
                // three redirects in total are allowed per chain.
                if (redirects >= MAX_REDIRECTS) throw IOException("too many redirects")
                return request(uri.resolve(location), range, redirects + 1, deadline)
            }
            val body = (if (status >= 400) connection.errorStream else connection.inputStream) ?: throw IOException("empty response")
            // Ranged requests keep the first SEGMENT_LIMIT bytes and drop the rest. Unranged ones
            // fail once MANIFEST_LIMIT is exceeded.
            val bytes = body.readBounded(if (range != null) SEGMENT_LIMIT else MANIFEST_LIMIT, allowTruncate = range != null)
            // For 206, the total is read from Content-Range. Example: "bytes 0-65535/1000000"
            // gives 1000000, and an unknown "*" total gives 0.
            val total = if (status == 206) connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: 0 else connection.contentLengthLong.coerceAtLeast(0)
            return StreamProbeResponse(status, connection.contentType.orEmpty(), bytes, redirects, URI(connection.url.toString()), total)
        } catch (error: IOException) {
            // URLs in the error message are masked as [url] and the text is cut to 160 characters
            // before it is reported with code 0.
            onRequest?.invoke(uri.host, 0, "${error.javaClass.simpleName}: ${error.message.orEmpty().replace(Regex("https?://[^\\s]+"), "[url]").take(160)}")
            throw error
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun InputStream.readBounded(limit: Int, allowTruncate: Boolean): ByteArray = use {
        val output = ByteArrayOutputStream(minOf(limit, 16 * 1024)); val buffer = ByteArray(8192); var total = 0
        while (true) {
            coroutineContext.ensureActive()
            // Checked before each read so that a truncating read stops once it has enough bytes.
            if (allowTruncate && total >= limit) break
            val read = read(buffer); if (read < 0) break; total += read
            if (total > limit && !allowTruncate) throw IOException("response exceeds bound")
            // Writes only up to the limit. Example: with limit 65536, 61440 bytes already read and
            // 8192 more, only 4096 are written.
            output.write(buffer, 0, read.coerceAtMost(limit - (total - read)))
            if (allowTruncate && total >= limit) break
        }
        output.toByteArray()
    }

    internal data class Variant(val uri: URI, val bandwidth: Long, val height: Int, val width: Int)
    private fun parseVariants(text: String, base: URI): List<Variant> {
        val result = mutableListOf<Variant>(); var attributes: String? = null
        text.lines().forEach { line ->
            if (line.startsWith("#EXT-X-STREAM-INF", true)) attributes = line.substringAfter(':')
            else if (attributes != null && line.isNotBlank() && !line.startsWith("#")) {
                // RESOLUTION is width x height. Example: "1920x1080" gives height 1080 and width
                // 1920. A missing attribute gives 0.
                result += Variant(base.resolve(line.trim()), attr(attributes!!, "BANDWIDTH")?.toLongOrNull() ?: 0, attr(attributes!!, "RESOLUTION")?.substringAfter('x')?.toIntOrNull() ?: 0, attr(attributes!!, "RESOLUTION")?.substringBefore('x')?.toIntOrNull() ?: 0)
                // Resetting the attributes means a URI line without a preceding STREAM-INF is not
                // taken as a variant.
                attributes = null
            }
        }
        return result
    }
    /**
     * The first non-tag, non-blank line is taken as the first segment.
     */
    private fun firstMediaUri(text: String, base: URI): URI? = text.lines().firstOrNull { it.isNotBlank() && !it.startsWith("#") }?.let { base.resolve(it.trim()) }
    private suspend fun checkKeys(text: String, base: URI, redirects: Int, deadline: Long): KeyMaterial? {
        val keyLine = text.lines().firstOrNull { it.startsWith("#EXT-X-KEY", true) } ?: return null
        val attrs = keyLine.substringAfter(':')
        val method = attr(attrs, "METHOD") ?: return null
        if (method.equals("NONE", true)) return KeyMaterial(null, ByteArray(16))
        if (!method.equals("AES-128", true)) return null
        val keyUri = attr(attrs, "URI") ?: return null
        val key = request(base.resolve(keyUri.trim('"')), "bytes=0-15", redirects, deadline)
        if (key.code !in 200..299 || key.bytes.size != 16) return null
        val iv = attr(attrs, "IV")
        val mediaSequence = MEDIA_SEQUENCE.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0
        // Without an IV attribute, the IV is the media sequence number as a 128-bit big-endian
        // value, which the HLS standard uses for AES-128.
        return KeyMaterial(key.bytes, iv?.let(::parseIv) ?: ByteBuffer.allocate(16).putLong(0).putLong(mediaSequence).array())
    }
    // MP4 box, Matroska/WebM EBML header, or three MPEG-TS sync bytes 188 apart (after an optional ID3 tag).
    private fun looksLikeMedia(b: ByteArray) = (b.size >= 12 && String(b.copyOfRange(4, 8), Charsets.US_ASCII) in setOf("ftyp", "styp", "moof")) ||
        (b.size >= 4 && b[0] == 0x1a.toByte() && b[1] == 0x45.toByte() && b[2] == 0xdf.toByte() && b[3] == 0xa3.toByte()) ||
        run {
            var start = 0
            if (b.size >= 10 && b[0].toInt() == 73 && b[1].toInt() == 68 && b[2].toInt() == 51) {
                // The ID3 size is four 7-bit bytes. A footer flag adds 10 more. Example: size
                // bytes 00 00 02 01 give 257, so scanning starts at 267.
                start = 10 + ((b[6].toInt() and 0x7f) shl 21 or ((b[7].toInt() and 0x7f) shl 14) or ((b[8].toInt() and 0x7f) shl 7) or (b[9].toInt() and 0x7f)) + if (b[5].toInt() and 0x10 == 0) 0 else 10
            }
            start = start.coerceAtMost(b.size)
            // At most 32,000 start offsets are tried. The upper bound keeps b[it + 376] inside the
            // array.
            val end = (start + 32_000).coerceAtMost(b.size - 188 * 2 - 1)
            end >= start && (start..end).any { b[it].toInt() == 0x47 && b[it + 188].toInt() == 0x47 && b[it + 376].toInt() == 0x47 }
        }

    private fun sampledDimensions(bytes: ByteArray): Pair<Int, Int> {
        var i = 0
        while (i + 5 < bytes.size) {
            // Looks for an Annex B start code followed by an H.264 NAL header whose type bits
            // equal 7, which is an SPS.
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() && bytes[i + 2] == 1.toByte() && (bytes[i + 3].toInt() and 31) == 7) {
                // The SPS is parsed from its header byte over at most 256 bytes. A parse failure
                // counts as no match.
                val parsed = runCatching { NalUnitUtil.parseSpsNalUnit(bytes, i + 3, minOf(bytes.size, i + 256)) }.getOrNull()
                val w = parsed?.width ?: 0
                val h = parsed?.height ?: 0
                // Implausible sizes are skipped, and scanning continues for a later SPS.
                if (w in 120..7680 && h in 120..4320) return w to h
            }
            i++
        }
        return 0 to 0
    }

    private data class KeyMaterial(val key: ByteArray?, val iv: ByteArray)
    /**
     * A short IV is left-padded. Example: "0x1" becomes 31 zeros then 1, so only the last byte is
     * 1. Invalid hex throws IllegalArgumentException.
     */
    private fun parseIv(raw: String): ByteArray { val hex = raw.removePrefix("0x").removePrefix("0X").padStart(32, '0'); require(hex.length == 32 && hex.all { it in "0123456789abcdefABCDEF" }) { "invalid IV" }; return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }
    private fun decrypt(bytes: ByteArray, key: ByteArray, iv: ByteArray): ByteArray? = runCatching {
        // A trailing partial block is dropped because NoPadding needs whole 16-byte blocks. Under
        // one block yields null.
        val usable = bytes.size - bytes.size % 16; if (usable < 16) return null
        Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(bytes, 0, usable)
    }.getOrNull()
    /**
     * The value may be quoted, and quotes are kept. The leading ^ or comma stops BANDWIDTH from
     * matching inside AVERAGE-BANDWIDTH.
     */
    private fun attr(s: String, key: String) = Regex("(?:^|,)" + Regex.escape(key) + "=(\"[^\"]*\"|[^,]*)", RegexOption.IGNORE_CASE).find(s)?.groupValues?.get(1)
    private fun parseLongTag(text: String, key: String): Long? = Regex("(?m)^" + Regex.escape(key) + ":\\s*([0-9]+)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.toLongOrNull()
    internal companion object {
        // Limits are in bytes. The redirect, depth and variant caps each allow three.
        private const val MANIFEST_LIMIT = 512 * 1024; private const val SEGMENT_LIMIT = 64 * 1024; private const val MAX_REDIRECTS = 3; private const val MAX_VARIANT_TRIES = 3; private const val MAX_MANIFEST_DEPTH = 3
        private val EXTINF_TAG = Regex("#EXTINF:([0-9.]+)"); private val MEDIA_SEQUENCE = Regex("#EXT-X-MEDIA-SEQUENCE:([0-9]+)")
    }
    /**
     * Any parse error or a URL without an http(s) scheme and host gives null. URLs with user info
     * are refused.
     */
    internal fun safeUri(raw: String): URI? = runCatching { URI(raw.trim()).takeIf { it.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && it.userInfo == null && !it.host.isNullOrBlank() } }.getOrNull()
    internal fun elapsed(start: Long) = (System.nanoTime() - start) / 1_000_000
    /**
     * Bits per second from a millisecond elapsed time. Example: 65536 bytes in 500 ms gives
     * 1,048,576. Under 1 ms gives 0.
     */
    private fun rate(bytes: Int, start: Long) = elapsed(start).takeIf { it > 0 }?.let { bytes * 8_000L / it } ?: 0
}
