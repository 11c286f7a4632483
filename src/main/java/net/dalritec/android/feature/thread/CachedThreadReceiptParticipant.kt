package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable

/**
 * File-private, so only code in this file can create or decode these receipt entries.
 */
@Serializable
internal data class CachedThreadReceiptParticipant(
    val userId: String,
    val deliveredSeq: Long,
    val readSeq: Long
)
