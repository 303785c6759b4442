package cn.belnevex.suibo.update

import cn.belnevex.suibo.update.UpdateTestServer.Companion.manifest
import cn.belnevex.suibo.update.UpdateTestServer.Reply
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateClientTest {
    private val apk = ByteArray(1000) { (it * 31).toByte() }
    private val info = UpdateInfo.parse(manifest(30, "2.1.0", apk).toString())
    private val server = UpdateTestServer()
    private val partial = File(Files.createTempDirectory("update").toFile(), "x.apk.part")

    @After
    fun stop() = server.stop()

    private fun transfer() = UpdateClient.transfer(info, partial, null) { server.open(it) }

    @Test
    fun transferResumesWithRangeAndRestartsAfter416() {
        partial.writeBytes(apk.copyOf(400))
        server.replies += Reply(206, apk.copyOfRange(400, 1000), mapOf("Content-Range" to "bytes 400-999/1000"))
        transfer()
        assertArrayEquals(apk, partial.readBytes())
        assertEquals(listOf<String?>("bytes=400-"), server.ranges)

        partial.writeBytes(apk.copyOf(400))
        server.ranges.clear()
        server.replies += Reply(416)
        server.replies += Reply(200, apk)
        transfer()
        assertArrayEquals(apk, partial.readBytes())
        assertEquals(listOf<String?>("bytes=400-", null), server.ranges)
    }

    @Test
    fun transferRejectsAWrongRangeOrHashAndDeletesThePartialFile() {
        partial.writeBytes(apk.copyOf(400))
        server.replies += Reply(206, apk.copyOfRange(300, 1000), mapOf("Content-Range" to "bytes 300-999/1000"))
        assertThrows(IOException::class.java) { transfer() }
        assertFalse(partial.exists())

        server.replies += Reply(200, apk.copyOf().also { it[10] = (it[10] + 1).toByte() })
        assertThrows(IOException::class.java) { transfer() }
        assertFalse(partial.exists())
    }

    @Test
    fun transferRetriesServerErrors() {
        server.replies += Reply(503)
        server.replies += Reply(200, apk)
        transfer()
        assertArrayEquals(apk, partial.readBytes())
        assertEquals(2, server.ranges.size)
    }

    @Test
    fun parseRejectsWrongSchemaApplicationIdUrlVersionNameAndHash() {
        val good = manifest(30, "2.1.0", apk)
        assertEquals("2.1.0", UpdateInfo.parse(good.toString()).versionName)
        listOf(
            JSONObject(good.toString()).put("schema", 2),
            JSONObject(good.toString()).put("applicationId", "com.example.other"),
            JSONObject(good.toString()).put("apkUrl", "https://elsewhere.example/suibo/releases/suibo-2.1.0.apk"),
            JSONObject(good.toString()).put("apkUrl", "https://app.suibo.example/suibo/releases/suibo-2.2.0.apk"),
            JSONObject(good.toString()).put("versionName", "2.1.0-beta"),
            JSONObject(good.toString()).put("sha256", "abc"),
        ).forEach { bad -> assertThrows(bad.toString(), IllegalArgumentException::class.java) { UpdateInfo.parse(bad.toString()) } }
        assertTrue(UpdateInfo.parse(UpdateInfo.parse(good.toString()).toJson()).sha256 == info.sha256)
    }
}

private typealias JSONObject = org.json.JSONObject
