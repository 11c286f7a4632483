/*
 * Holds one value: the JSON field chat_id, which kotlinx.serialization decodes into chatId.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDirectConversationResponse(
    @SerialName("chat_id")
    val chatId: String
)
