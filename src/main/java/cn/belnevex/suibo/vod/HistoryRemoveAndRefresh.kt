/*
 * Deletes one entry by its item key on the IO dispatcher, then reloads history there too and
 * writes the list into the Compose state.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HistoryRemoveAndRefresh(
    private val store: MediaStore,
    private val entry: HistoryEntry,
    private val history: MutableState<List<HistoryEntry>>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            store.removeHistory(entry.state.detail.item.key)
        }
        history.value = withContext(Dispatchers.IO) { store.history() }
    }
}
