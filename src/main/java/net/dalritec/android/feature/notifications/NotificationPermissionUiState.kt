/*
 * Immutable snapshot that the card renders; the two nullable fields hold string resource ids, and
 * null hides that text line or button.
 */
package net.dalritec.android.feature.notifications

data class NotificationPermissionUiState(
    val status: NotificationPermissionStatus,
    val permissionName: String = "android.permission.POST_NOTIFICATIONS",
    val backgroundStatusResource: Int? = null,
    val backgroundActionResource: Int? = null,
) {
    val canRequest: Boolean
        get() = status == NotificationPermissionStatus.NotRequested ||
            status == NotificationPermissionStatus.Denied
}
