/*
 * Snapshot of background delivery; only status must be given.
 */
package net.dalritec.android.feature.notifications

internal data class BackgroundNotificationState(
    val status: Int,
    val action: Int? = null,
    val ownsRealtime: Boolean = false,
    val connected: Boolean = false,
)
