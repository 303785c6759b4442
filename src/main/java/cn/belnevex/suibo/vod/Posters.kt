/*
 * Loads poster images over HTTP(S) at a requested size and keeps them in a byte-sized memory
 * cache under "url|width|height". requests caps how many loads run at once.
 */
package cn.belnevex.suibo.vod

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.sync.Semaphore

object Posters {
    val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    val requests = Semaphore(4)

    /** Fetches [url], decodes it scaled down to about [width] × [height] and caches it. */
    fun load(url: String, width: Int, height: Int): Bitmap? {
        require(url.startsWith("http://", true) || url.startsWith("https://", true))
        val connection = URL(url).openConnection() as HttpURLConnection
        val bytes = try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        cache.put("$url|$width|$height", bitmap)
        return bitmap
    }
}
