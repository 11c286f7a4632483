/*
 * Permission states that the card turns into status text and request eligibility.
 */
package net.dalritec.android.feature.notifications

enum class NotificationPermissionStatus {
    Unsupported,
    Granted,
    NotRequested,
    Requesting,
    Denied
}
