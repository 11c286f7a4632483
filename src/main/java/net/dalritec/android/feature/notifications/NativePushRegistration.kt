/*
 * Pairs a provider with its tokenFingerprint; equality compares both fields.
 */
package net.dalritec.android.feature.notifications

data class NativePushRegistration(val provider: String, val tokenFingerprint: String)
