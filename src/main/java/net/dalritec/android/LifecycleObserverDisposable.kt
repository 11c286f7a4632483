package net.dalritec.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes [observer] from [lifecycle] when the effect is disposed.
 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal the lifecycle keeps the observer after the effect leaves composition.
        lifecycle.removeObserver(observer)
    }
}
