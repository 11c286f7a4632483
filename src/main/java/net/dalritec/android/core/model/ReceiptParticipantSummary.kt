/*
 * Serializable per-user delivered and read sequence positions, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only updated_at is optional and decodes to null when absent, while both sequence numbers must be
 * present.
 */
@Serializable
data class ReceiptParticipantSummary(
    @SerialName("user_id")
    val userId: String,
    @SerialName("delivered_seq")
    val deliveredSeq: Long,
    @SerialName("read_seq")
    val readSeq: Long,
    @SerialName("updated_at")
    val updatedAt: String? = null,
)
