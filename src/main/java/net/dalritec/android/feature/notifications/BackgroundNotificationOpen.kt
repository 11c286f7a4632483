/*
 * Pairs a navigation target with a check of whether it still applies.
 */
package net.dalritec.android.feature.notifications

internal data class BackgroundNotificationOpen(
    val target: NotificationNavigationTarget,
    val isCurrent: () -> Boolean,
)
