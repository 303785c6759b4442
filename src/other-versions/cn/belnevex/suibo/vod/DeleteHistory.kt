/*
 * Deletes the keys from the store and reloads history on the IO dispatcher; on any failure other
 * than cancellation, history stays as it was and a retry message is set.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteHistory(
    store: MediaStore,
    keys: Set<String>,
    history: MutableState<List<HistoryEntry>>,
    message: MutableState<String>    ) {
    try {
        withContext(Dispatchers.IO) { removeKeys(store, keys) }
        val batch = withContext(Dispatchers.IO) { loadHistory(store) }
        history.value = batch
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates to the caller.
        throw e
    } catch (_: Exception) { message.value = "删除未完成，请重试" }
}
