/*
 * Pairs ciphertext with an idempotency key and ratchet session, counter and chain-length values.
 */
package net.dalritec.android.feature.thread

data class ThreadSecretEnvelope(
    val ciphertext: String,
    val idempotencyKey: String,
    val ratchetSessionId: String,
    val ratchetCounter: Long,
    val previousChainLength: Long,
)
