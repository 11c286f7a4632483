/*
 * Holds a notification's id, its navigation target and an occurrence time that may be null.
 */
package net.dalritec.android.feature.notifications

data class ForegroundNotification(
    val id: String,
    val target: NotificationNavigationTarget,
    val occurredAt: String?,
)
