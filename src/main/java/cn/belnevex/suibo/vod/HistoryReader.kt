/*
 * Returns the store's history list, fetched anew on each run call.
 */
package cn.belnevex.suibo.vod

internal class HistoryReader(
    private val store: MediaStore,
) {
    suspend fun run(): List<HistoryEntry> = store.history()
}
