/*
 * Serializable payload for an encrypted message, giving the multiword fields snake_case names on
 * the wire.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only body has a default, so decoding accepts input without it; every other field is required.
 */
@Serializable
data class SecretMessageRequest(
    val body: String = "",
    val ciphertext: String,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
    @SerialName("ratchet_session_id")
    val ratchetSessionId: String,
    @SerialName("ratchet_counter")
    val ratchetCounter: Long,
    @SerialName("previous_chain_length")
    val previousChainLength: Long,
)
