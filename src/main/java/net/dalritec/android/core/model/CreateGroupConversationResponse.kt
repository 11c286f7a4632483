/*
 * Decodes the JSON field chat_id into chatId, the identifier of the created group.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupConversationResponse(
    @SerialName("chat_id")
    val chatId: String
)
