/*
 * Builds a BackgroundNotificationConsent that uses the configured default gateway, a private
 * shared-preferences file holding the consented scope, and a BackgroundStopFence holding the
 * stopped flag. The preferences file is opened lazily, on the first scope read or write.
 */
package net.dalritec.android.feature.notifications

import android.content.Context
import net.dalritec.android.core.config.AppConfig

internal fun backgroundNotificationConsent(context: Context): BackgroundNotificationConsent {
    val sharedPreferences = lazy { context.getSharedPreferences("dalritec_pushlab_background", Context.MODE_PRIVATE) }
    val stopFence = BackgroundStopFence(context)
    return BackgroundNotificationConsent(
        gateway = AppConfig.defaultGatewayBaseUrl,
        readScope = { sharedPreferences.value.getString("consented-scope-v1", null) },
        writeScope = { scope ->
            runCatching {
                // commit writes synchronously and returns whether the write succeeded; a thrown
                // exception is also mapped to false, so callers get a failed write instead of a
                // crash.
                sharedPreferences.value.edit().putString("consented-scope-v1", scope).commit()
            }.getOrDefault(false)
        },
        readStopFence = stopFence::read,
        writeStopFence = stopFence::write,
    )
}
