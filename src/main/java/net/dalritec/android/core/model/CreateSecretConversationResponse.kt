/*
 * Response model carrying a single chat ID, read from the key chat_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateSecretConversationResponse(
    @SerialName("chat_id") val chatId: String
)
