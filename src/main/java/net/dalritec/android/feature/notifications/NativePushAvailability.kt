/*
 * Describes push availability: mode, diagnostic code, token-registration flag and limitation text.
 */
package net.dalritec.android.feature.notifications

data class NativePushAvailability(
    val mode: NativePushMode,
    val diagnosticCode: String,
    val registersProviderToken: Boolean,
    val limitation: String
)
