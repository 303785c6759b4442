/*
 * Converts live channels to and from JSON and reads streams up to a byte limit. parseJson accepts
 * a bare array or an object holding a "channels" array, and toJson writes every URL back under
 * "urls" alone.
 */
@file:JvmName("LiveCatalogKt")

package cn.belnevex.suibo.live

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * URL order is streamURL if non-blank, then "urls", then "alternateStreamURLs"; array entries are
 * added as they are, so blanks and duplicates stay.
 */
private fun JSONObject.toChannel(): LiveChannel {
    val urls = buildList {
        optString("streamURL").takeIf { it.isNotBlank() }?.let { add(it) }
        optJSONArray("urls")?.let { array ->
            for (index in 0 until array.length()) add(array.optString(index))
        }
        optJSONArray("alternateStreamURLs")?.let { array ->
            for (index in 0 until array.length()) add(array.optString(index))
        }
    }
    return LiveChannel(
        id = optString("id"),
        name = optString("name"),
        group = optString("group"),
        urls = urls
    )
}

fun LiveChannel.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("group", group)
    put("urls", JSONArray(urls))
}

fun parseJson(text: String): List<LiveChannel> {
    val root = JSONTokener(text).nextValue()
    val array = when (root) {
        is JSONArray -> root
        is JSONObject -> root.optJSONArray("channels") ?: JSONArray()
        else -> JSONArray()
    }
    return buildList {
        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped.
            array.optJSONObject(index)?.toChannel()?.let(::add)
        }
    }
}

@Throws(IOException::class)
fun InputStream.readBytesLimited(max: Int, beforeRead: () -> Unit = {}): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        // Runs before every read, including the last one that returns -1; anything it throws
        // propagates out.
        beforeRead()
        val read = read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        // Checked after writing, so the result can exceed max by up to one buffer: with max 10 and
        // an 8192-byte first read, all 8192 bytes come back, and a size above max tells the caller
        // the limit was hit.
        if (output.size() > max) break
    }
    return output.toByteArray()
}
