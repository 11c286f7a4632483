package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable

/**
 * Internal: only the thread cache creates or decodes these receipt entries.
 */
@Serializable
internal data class CachedThreadReceiptParticipant(
    val userId: String,
    val deliveredSeq: Long,
    val readSeq: Long
)
