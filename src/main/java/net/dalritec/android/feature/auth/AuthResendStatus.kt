/*
 * Tracks whether a registration code resend is idle or sent.
 */
package net.dalritec.android.feature.auth

enum class AuthResendStatus {
    Idle,
    Sent,
}
