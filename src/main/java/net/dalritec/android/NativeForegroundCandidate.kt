/*
 * Immutable record of a chat, event key, generation and expiry, compared by value.
 */
package net.dalritec.android

internal data class NativeForegroundCandidate(
    val chatId: String,
    val eventKey: String,
    val generation: Long,
    val expiresAt: Long,
)
