/*
 * Pairs an authorized push event with the push target it resolved to.
 */
package net.dalritec.android.feature.notifications

internal data class NativeOpenedPush(
    val event: NativePushAuthorizedEvent,
    val target: NativeResolvedPushTarget,
)
