/*
 * Shows a poster for a URL at the size the box is laid out to. The measured size is rounded and
 * capped into a cache key, and a cached bitmap shows at once. Otherwise it loads off the main
 * thread while the placeholder shows, with each load held between Posters.requests acquire and
 * release.
 */
package cn.belnevex.suibo.vod

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Poster(
    url: String,
    title: String,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    placeholder: @Composable () -> Unit = {
        Text(
            text = title.take(2),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.headlineMedium
        )
    }
) {
    // Stays zero until the first layout, so no load starts before the box is measured.
    var size by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier
            .onSizeChanged { size = it }
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Round the requested size up to a multiple of 64 so nearby sizes share cache entries
        val width = ((size.width + 63) / 64 * 64).coerceAtMost(1280)
        // A width of 100 becomes 128, and larger sizes are held at 1280 by 1600.
        val height = ((size.height + 63) / 64 * 64).coerceAtMost(1600)
        // key restarts the state when the url or rounded size changes, so an old bitmap is not
        // kept for a new request.
        val bitmap: Bitmap? = if (url.isBlank() || width == 0 || height == 0) null else key(url, width, height) {
            val ready = Posters.cache.get("$url|$width|$height")
            produceState(ready) {
                // A cache hit is already the initial value, so no load is started.
                if (ready != null) return@produceState
                Posters.requests.acquire()
                val loaded = try {
                    withContext(Dispatchers.IO) { runCatching { Posters.load(url, width, height) }.getOrNull() }
                } finally {
                    // Released in finally, so a cancelled load still frees its slot, while
                    // runCatching turns load errors into null.
                    Posters.requests.release()
                }
                value = loaded
            }.value
        }
        // A blank url, zero size, pending load or failed load all show the placeholder.
        if (bitmap == null) placeholder() else Image(
            bitmap.asImageBitmap(), title.ifBlank { null },
            modifier = Modifier.fillMaxSize(), alignment = alignment, contentScale = ContentScale.Crop
        )
    }
}
