/*
 * Pairs a proof string with a push binding and an event key.
 */
package net.dalritec.android.feature.notifications

data class NativePushAuthorizedEvent(
    val proof: String,
    val binding: NativePushBinding,
    val key: String
)
