/*
 * Response model for a conversation deletion; snake_case keys map via SerialName.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteDirectConversationResponse(
    @SerialName("chat_id") val chatId: String,
    val type: String,
    @SerialName("deleted_for_user_id") val deletedForUserId: String,
    @SerialName("deleted_at") val deletedAt: String
)
