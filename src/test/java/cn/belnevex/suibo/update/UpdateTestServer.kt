/*
 * Serves canned HTTP replies from a loopback HttpServer and records each request's Range header.
 * Replies are consumed in queue order, one per request, with 404 once the queue is empty.
 * routeUpdateHost installs a process-wide https handler that sends only app.suibo.example to this
 * server's port, looked up through a system property at connect time. manifest builds update JSON
 * whose sha256 and size come from the given APK bytes.
 */
package cn.belnevex.suibo.update

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest
import org.json.JSONObject

/** A local server answering scripted replies, standing in for the update server in tests. */
class UpdateTestServer {
    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    /**
     * Head is taken on each request; an empty queue yields a bodyless 404.
     */
    val replies = ArrayDeque<Reply>()
    /**
     * One entry per request in arrival order, null when no Range header was sent.
     */
    val ranges = mutableListOf<String?>()
    /**
     * Port 0 binds an ephemeral port, read back through port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            ranges += exchange.requestHeaders.getFirst("Range")
            val reply = replies.removeFirstOrNull() ?: Reply(404)
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            // A length of -1 tells HttpServer no body follows; otherwise the response is
            // fixed-length and must match the bytes written next.
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        start()
    }
    val port get() = server.address.port

    /**
     * Keeps only the path and query (URL.file) of the given address and sends it over plain http
     * to this server.
     */
    fun open(url: String) = URL("http", "127.0.0.1", port, URL(url).file).openConnection() as java.net.HttpURLConnection

    /** Routes the app's fixed https update address to this server; other https hosts are unreachable here. */
    fun routeUpdateHost() {
        System.setProperty(PORT, port.toString())
        // The factory can be set only once per JVM and later calls throw; runCatching swallows
        // that, so the first Router stays installed and finds whichever server is current through
        // the property set above.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Router() else null } }
    }

    fun stop() {
        // With the property cleared, Router fails every https connection until another server sets
        // it again.
        System.clearProperty(PORT)
        server.stop(0)
    }

    private class Router : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            val port = System.getProperty(PORT)
            if (url.host != "app.suibo.example" || port == null) throw IOException("no network here")
            return URL("http", "127.0.0.1", port.toInt(), url.file).openConnection()
        }
    }

    companion object {
        private const val PORT = "suibo.update.port"

        /**
         * Lowercase hex, two characters per byte, 64 in all.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun manifest(versionCode: Long, versionName: String, apk: ByteArray) = JSONObject()
            .put("schema", 1).put("applicationId", "cn.belnevex.suibo").put("versionCode", versionCode)
            .put("versionName", versionName).put("apkUrl", "https://app.suibo.example/suibo/releases/suibo-$versionName.apk")
            .put("sha256", sha256(apk)).put("size", apk.size).put("minSdk", 26).put("notes", "修复若干问题")
    }
}
