/*
 * Groups per-participant receipt summaries under one chat id and actor user id, both serialized
 * with snake_case keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationReceiptSummary(
    @SerialName("chat_id") val chatId: String,
    @SerialName("actor_user_id") val actorUserId: String,
    val participants: List<ReceiptParticipantSummary>,
)
