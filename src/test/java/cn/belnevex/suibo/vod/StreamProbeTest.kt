/*
 * Exercises StreamProbe.inspect with a fake transport that serves bytes from a map keyed by exact
 * URL and answers 404 otherwise, logging every requested URL. The tests follow the probe from
 * master playlist to variant and segment, through AES-128 decryption, and into returning null for
 * bodies that are not playable media. A real TS segment read from stubs/media/seg.ts supplies the
 * 320x240 size the probe is expected to report.
 */
package cn.belnevex.suibo.vod

import java.io.File
import java.net.URI
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class StreamProbeTest {
    /**
     * Path is relative to the working directory of the test run.
     */
    private val segment = File("stubs/media/seg.ts").readBytes()
    private val requested = mutableListOf<String>()

    /**
     * Echoes the redirect count and URI back and reports the body length, or 0 for a 404.
     */
    private fun probe(routes: Map<String, ByteArray>) = StreamProbe(transport = { uri, _, redirects, _, _ ->
        requested += uri.toString()
        val body = routes[uri.toString()]
        StreamProbeResponse(if (body == null) 404 else 200, "application/octet-stream", body ?: ByteArray(0), redirects, uri, body?.size?.toLong() ?: 0L)
    })

    @Test
    fun masterPlaylistLeadsToTheTallestVariantAndItsSegment() = runBlocking {
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=90000,RESOLUTION=160x120\nlow/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=320x240\nhigh/index.m3u8\n"
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n"
        val health = probe(mapOf(
            "https://v.example/show/master.m3u8" to master.toByteArray(),
            "https://v.example/show/high/index.m3u8" to media.toByteArray(),
            "https://v.example/show/high/seg0.ts" to segment,
        )).inspect("https://v.example/show/master.m3u8")
        assertNotNull(health)
        assertEquals(240, health!!.height)
        assertEquals(320, health.width)
        // Bitrate is segment bits over the EXTINF duration: N bytes times 8 divided by 2.0
        // seconds.
        assertEquals(segment.size * 8L / 2, health.bitrate)
        assertFalse(requested.any { "low/" in it })
    }

    @Test
    fun aesPlaylistIsDecryptedWithItsKeyAndIv() = runBlocking {
        val key = ByteArray(16) { (it * 7 + 3).toByte() }
        val iv = ByteArray(16) { it.toByte() }
        // CBC with PKCS5 padding, the form AES-128 HLS segments take, so the probe must decrypt
        // before reading the TS.
        val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(segment)
        val media = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n#EXTINF:2.0,\nseg0.ts\n"
        val routes = mapOf(
            "https://v.example/enc/index.m3u8" to media.toByteArray(),
            "https://v.example/enc/key.bin" to key,
            "https://v.example/enc/seg0.ts" to encrypted,
        )
        assertEquals(240, probe(routes).inspect("https://v.example/enc/index.m3u8")?.height)
        // Replacing the key with a different 16-byte value must make inspect return null rather
        // than report a size.
        val wrongKey = routes + ("https://v.example/enc/key.bin" to ByteArray(16))
        assertNull(probe(wrongKey).inspect("https://v.example/enc/index.m3u8"))
    }

    @Test
    fun nonMediaBodyGivesNull() = runBlocking {
        assertNull(probe(mapOf("https://v.example/page" to "<p>hello</p>".toByteArray())).inspect("https://v.example/page"))
        // A playlist whose segment is not served yields a 404 for seg.ts, so the probe has no
        // media and returns null.
        assertNull(probe(mapOf("https://v.example/x.m3u8" to "#EXTM3U\n#EXTINF:2.0,\nseg.ts\n".toByteArray())).inspect("https://v.example/x.m3u8"))
        // 0x47 is the MPEG-TS sync byte; 24 and 212 are 188 bytes apart, and the next packet would
        // start at 400, past the end, so only two packets align and the test expects that to be
        // too few.
        val syncNearTheEnd = ByteArray(400).also { it[24] = 0x47; it[212] = 0x47 }
        assertNull(probe(mapOf("https://v.example/short.bin" to syncNearTheEnd)).inspect("https://v.example/short.bin"))
    }
}
