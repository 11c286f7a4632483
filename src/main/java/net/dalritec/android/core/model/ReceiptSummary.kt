/*
 * Holds one user's delivered and read sequence positions for a chat, mapped to snake_case JSON
 * keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * updatedAt stays an unparsed string.
 */
@Serializable
data class ReceiptSummary(
    @SerialName("chat_id") val chatId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("delivered_seq") val deliveredSeq: Long,
    @SerialName("read_seq") val readSeq: Long,
    @SerialName("updated_at") val updatedAt: String,
)
