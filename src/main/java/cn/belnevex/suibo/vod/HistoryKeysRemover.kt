/*
 * Passes its fixed set of keys to the store's batch history removal.
 */
package cn.belnevex.suibo.vod

internal class HistoryKeysRemover(
    private val store: MediaStore,
    private val keys: Set<String>,
) {
    suspend fun run() {
        store.removeHistories(keys)
    }
}
