/*
 * Serves as a DisposableEffect result; when the effect leaves composition or restarts, dispose
 * removes the held observer from the held lifecycle.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
