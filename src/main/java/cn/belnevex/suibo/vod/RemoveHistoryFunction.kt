/*
 * Packages history removal as a function value: each call forwards the given keys, with the
 * captured store and states, to scope.removeHistory.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class RemoveHistoryFunction(
    private val scope: CoroutineScope,
    private val store: MediaStore,
    private val historyState: MutableState<List<HistoryEntry>>,
    private val messageState: MutableState<String>
) : (Set<String>) -> Unit {
    override fun invoke(keys: Set<String>) {
        removeHistory(scope, store, historyState, messageState, keys)
    }
}
