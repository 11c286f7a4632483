/*
 * Forwards an opened-push ticket to the native push runtime and returns its resolved push, or
 * null.
 */
package net.dalritec.android

import net.dalritec.android.feature.notifications.NativeOpenedPush
import net.dalritec.android.feature.notifications.NativePushRuntime

internal suspend fun resolvePushOpen(
    nativePush: NativePushRuntime,
    ticket: String
): NativeOpenedPush? {
    return nativePush.resolveOpen(ticket)
}
