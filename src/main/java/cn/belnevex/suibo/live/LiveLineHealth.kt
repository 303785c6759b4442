/*
 * Keeps a per-network history of which live stream URLs worked or failed, in private
 * SharedPreferences, so callers can try lines that succeeded recently first and skip lines still
 * cooling down after failures. Each record is stored as the text
 * "lastSuccess,lastFailure,failures" under a hashed key built from network, channel and URL.
 * ordered reads records to filter and sort, recordSuccess and recordFailure write them, and reset
 * deletes them. ordered, recordSuccess and recordFailure first prune records older than seven days
 * and keep at most 200.
 */
package cn.belnevex.suibo.live

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.security.MessageDigest

class LiveLineHealth(
    context: Context,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // VPN is checked before Wi-Fi, so a VPN running over Wi-Fi yields the VPN key. With no active
    // network, or one lacking internet capability, the result is the offline key, so those records
    // stay apart from online ones.
    fun networkKey(): String {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return NETWORK_OTHER
        return try {
            val network = connectivityManager.activeNetwork ?: return NETWORK_OFFLINE
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return NETWORK_OFFLINE
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                NETWORK_OFFLINE
            } else {
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NETWORK_VPN
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NETWORK_CELLULAR
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NETWORK_ETHERNET
                    else -> NETWORK_OTHER
                }
            }
        } catch (_: SecurityException) {
            // Without access to the network state, fall back to the generic key.
            NETWORK_OTHER
        }
    }

    /**
     * Drops lines that are cooling down, then puts lines with a recent success first and
     * orders by the last success time. Ties keep the caller's order.
     */
    fun ordered(channelId: String, urls: List<String>, network: String = networkKey()): List<String> {
        val now = clock()
        prune(now)
        val candidates = urls.distinct().map { url ->
            val record = read(recordKey(network, channelId, url))
            Candidate(url, record, isCooling(record, now))
        }
        // An empty url list also ends here, since all is true on an empty list.
        if (candidates.all { it.cooling }) return emptyList()

        // Example: A succeeded 2 hours ago, B 10 minutes ago, C has no record; the result is B, A,
        // C.
        return candidates
            .filterNot(Candidate::cooling)
            .sortedWith(
                compareByDescending<Candidate> { it.record?.lastSuccess?.let { success -> recentSuccess(success, now) } == true }
                    .thenByDescending { it.record?.lastSuccess ?: Long.MIN_VALUE },
            )
            .map(Candidate::url)
    }

    fun recordSuccess(channelId: String, url: String, network: String = networkKey()) {
        val now = clock()
        prune(now)
        // A success writes zero failures and a zero failure time, so any cooldown for this line
        // ends at once.
        prefs.edit()
            .putString(recordKey(network, channelId, url), encode(Record(now, 0, 0)))
            .apply()
        // Pruning again after the write keeps the store within MAX_RECORDS including the new
        // record.
        prune(now)
    }

    fun recordFailure(channelId: String, url: String, network: String = networkKey()) {
        val now = clock()
        prune(now)
        val key = recordKey(network, channelId, url)
        val previous = read(key)
        // The count stops at MAX_FAILURES: none before gives 1, while 3 before gives min(3, 2) + 1
        // = 3, which keeps using the longest cooldown.
        val failures = ((previous?.failures ?: 0).coerceAtMost(MAX_FAILURES - 1) + 1)
        prefs.edit()
            .putString(key, encode(Record(previous?.lastSuccess ?: 0, now, failures)))
            .apply()
        prune(now)
    }

    fun reset(channelId: String, urls: List<String>, network: String = networkKey()) {
        val edit = prefs.edit()
        urls.distinct().forEach { edit.remove(recordKey(network, channelId, it)) }
        edit.apply()
    }

    // Only keys with the record prefix are examined; any record that cannot be decoded is deleted
    // along with expired ones.
    private fun prune(now: Long) {
        val all = prefs.all
        val decoded = all.mapNotNull { (key, value) ->
            (value as? String)?.takeIf { key.startsWith(RECORD_PREFIX) }?.let { key to decode(it) }
        }
        val edit = prefs.edit()

        val remaining = mutableListOf<Pair<String, Record>>()
        decoded.forEach { (key, record) ->
            if (record == null || isOlderThanRetention(record, now)) {
                edit.remove(key)
            } else if (all[key] is String) {
                remaining += key to record
            }
        }

        // Over the limit, the records with the oldest lastActivity are removed first; with 205
        // left, the 5 oldest go.
        if (remaining.size > MAX_RECORDS) {
            remaining
                .sortedBy { it.second.lastActivity }
                .take(remaining.size - MAX_RECORDS)
                .forEach { (key, _) -> edit.remove(key) }
        }

        edit.apply()
    }

    private fun read(key: String): Record? = decode(prefs.getString(key, null))

    // Returns null for a missing value, a wrong field count or non-numeric fields, and clamps
    // failures into 0..MAX_FAILURES.
    private fun decode(value: String?): Record? {
        val parts = value?.split(',') ?: return null
        if (parts.size != 3) return null
        return runCatching {
            Record(
                lastSuccess = parts[0].toLong(),
                lastFailure = parts[1].toLong(),
                failures = parts[2].toInt().coerceIn(0, MAX_FAILURES),
            )
        }.getOrNull()
    }

    private fun isCooling(record: Record?, now: Long): Boolean {
        if (record == null || record.failures <= 0) return false
        // The failure count picks the cooldown: with 2 failures and the last one 4 minutes ago,
        // the 5-minute cooldown still applies.
        val cooldown = COOLDOWNS[record.failures.coerceIn(1, MAX_FAILURES) - 1]
        return now - record.lastFailure < cooldown
    }

    private fun isOlderThanRetention(record: Record, now: Long): Boolean =
        now - record.lastActivity > RETENTION_MS

    private fun recordKey(network: String, channelId: String, url: String): String {
        // NUL separators stop different field splits from forming the same text, and the SHA-256
        // hex digest gives a fixed 64-character key after the prefix.
        val material = "$network\u0000$channelId\u0000$url"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        return RECORD_PREFIX + digest.joinToString("") { "%02x".format(it) }
    }

    private fun encode(record: Record): String =
        "${record.lastSuccess},${record.lastFailure},${record.failures}"

    private fun recentSuccess(timestamp: Long, now: Long): Boolean =
        timestamp > 0 && now >= timestamp && now - timestamp <= RETENTION_MS

    private data class Record(
        val lastSuccess: Long,
        val lastFailure: Long,
        val failures: Int,
    ) {
        /**
         * Drives both the seven-day retention and the order of eviction when the store is over
         * MAX_RECORDS.
         */
        val lastActivity: Long get() = maxOf(lastSuccess, lastFailure)
    }

    private data class Candidate(
        val url: String,
        val record: Record?,
        val cooling: Boolean,
    )

    companion object {
        private const val PREFERENCES = "live-line-health-v1"
        private const val MAX_RECORDS = 200
        private const val RETENTION_MS = 7L * 24 * 60 * 60_000L
        private const val MAX_FAILURES = 3
        private const val RECORD_PREFIX = "r_"
        /**
         * Indexed by failure count minus one: 1, 5 and 15 minutes.
         */
        private val COOLDOWNS = longArrayOf(60_000L, 5 * 60_000L, 15 * 60_000L)
        private const val NETWORK_WIFI = "wifi"
        private const val NETWORK_CELLULAR = "cellular"
        private const val NETWORK_ETHERNET = "ethernet"
        private const val NETWORK_VPN = "vpn"
        private const val NETWORK_OFFLINE = "offline"
        private const val NETWORK_OTHER = "other"
    }
}
