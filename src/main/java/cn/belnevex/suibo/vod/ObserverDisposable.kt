/*
 * Wraps a lifecycle observer as a Compose DisposableEffect result, so disposing the effect removes
 * the observer from its lifecycle.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
