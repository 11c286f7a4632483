package net.dalritec.android

import androidx.compose.runtime.DisposableEffectResult
import net.dalritec.android.feature.thread.RealtimeClient

/** Disconnects [client], if any, when the effect is disposed. */
class RealtimeClientDisposable(
    private val client: RealtimeClient?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null client means nothing to disconnect, so dispose does nothing.
        client?.disconnect()
    }
}
