/*
 * Removes history entries by key, then rereads and returns the store's resulting history.
 */
package cn.belnevex.suibo.vod

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeHistoryEntries(
    store: MediaStore,
    keys: Set<String>
): List<HistoryEntry> {
    store.removeHistories(keys)
    return store.history()
}
