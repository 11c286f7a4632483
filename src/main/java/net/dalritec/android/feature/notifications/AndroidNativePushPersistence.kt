/*
 * Keeps one NativePushLedgerState as JSON under a single key in app-private SharedPreferences.
 * Failures do not propagate: any exception during read or write becomes null or false.
 */
package net.dalritec.android.feature.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.dalritec.android.core.network.gatewayJson

class AndroidNativePushPersistence(
    context: Context,
) : NativePushPersistence {
    private val storage: SharedPreferences =
        context.getSharedPreferences("native-push-state", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored, when decoding throws, or when the decoded proof fails
     * isNativePushKey.
     */
    override fun read(): NativePushLedgerState? = runCatching {
        storage.getString(StateKey, null)?.let { stored ->
            gatewayJson.decodeFromString<NativePushLedgerState>(stored)
                .takeIf { isNativePushKey(it.proof) }
        }
    }.getOrNull()

    override fun write(state: NativePushLedgerState): Boolean = runCatching {
        // commit writes synchronously, so the result tells whether the value was persisted rather
        // than only queued.
        storage.edit()
            .putString(StateKey, gatewayJson.encodeToString(state))
            .commit()
    }.getOrDefault(false)

    private companion object {
        const val StateKey = "ledger-v1"
    }
}
