/*
 * Keeps one CMS subscription address in private preferences, refreshes its sources into MediaStore
 * at most once a day with at most one attempt an hour, and counts the subscribed sources that are
 * stored. Both refresh paths go through update, which runs on the IO dispatcher under a mutex
 * shared by every instance, fetches each catalog endpoint over HTTPS within address, size and time
 * limits, and only then replaces the stored subscription.
 */
package cn.belnevex.suibo.vod

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CmsSubscriptions(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vod-settings", Context.MODE_PRIVATE)
    val store = MediaStore(context)
    fun address(): String = prefs.getString("cms-address", DEFAULT_URL).orEmpty()
    fun lastUpdated(): Long = if (address().isBlank()) 0 else prefs.getLong("cms-updated", 0)
    fun count(): Int {
        // Built-in sources count as subscribed only while the address is still the default one.
        val defaults = if (address() == DEFAULT_URL) MediaStore.defaults.map { it.id }.toSet() else emptySet()
        return store.sources().count { it.id.startsWith("sub_") || it.id in defaults }
    }
    fun remove() { store.replaceSubscription("", emptyList(), null) }

    suspend fun refreshIfDue() {
        val url = address(); val now = System.currentTimeMillis()
        if (url.isEmpty()) return
        // Skips when the last success is under 24 hours old; a negative difference, as after the
        // clock moves back, falls outside the range and lets the refresh run.
        if (now - prefs.getLong("cms-updated", 0) in 0L until 24 * 60 * 60_000L) return
        if (now - prefs.getLong("cms-attempt", 0) in 0L until 60 * 60_000L) return
        // Stamped before fetching so that a failing or hanging attempt still holds off the next
        // one for an hour.
        prefs.edit().putLong("cms-attempt", System.currentTimeMillis()).apply()
        try {
            update(url, url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // failed attempts are retried once the attempt interval has passed
        }
    }

    /**
     * Unlike refreshIfDue, failures reach the caller here.
     */
    suspend fun refresh(url: String): Int = update(url.trim(), address())

    private suspend fun update(url: String, expected: String): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            // One 25-second budget, in nanoseconds, for the whole catalog, checked before each
            // request and each read.
            val deadline = System.nanoTime() + 25_000_000_000
            val context = currentCoroutineContext()
            val sources = CmsCatalog.parse(url) { endpoint ->
                context.ensureActive()
                val host = CmsCatalog.endpoint(endpoint)
                check(System.nanoTime() < deadline)
                // reject local, private, multicast and unique-local (fc00::/7) targets
                InetAddress.getAllByName(host.host).forEach { address -> require(!(address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isMulticastAddress || address is Inet6Address && address.address[0].toInt().and(0xfe) == 0xfc)) }
                val connection = (host.toURL().openConnection() as HttpsURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 4000; readTimeout = 5000; useCaches = false }
                try { check(connection.responseCode == 200)
                    connection.inputStream.use { input ->
                        val bytes = ByteArrayOutputStream(); val chunk = ByteArray(8192)
                        while (true) { context.ensureActive(); check(System.nanoTime() < deadline); val read = input.read(chunk); if (read < 0) break
                            // Caps one response at 1,048,576 bytes; the check runs before writing,
                            // so the buffer never grows past it.
                            check(bytes.size() + read <= 1_048_576); bytes.write(chunk, 0, read)
                        }
                        bytes.toString("UTF-8")
                    }
                } finally { connection.disconnect() }
            }
            // A cancellation after the last fetch stops here, before the stored subscription is
            // replaced.
            context.ensureActive()
            store.replaceSubscription(url, sources, expected)
            count()
        }
    }

    companion object { private val mutex = Mutex(); const val DEFAULT_URL = MediaStore.DEFAULT_CMS_ADDRESS }
}
