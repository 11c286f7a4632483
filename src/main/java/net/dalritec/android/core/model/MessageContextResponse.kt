/*
 * Decodes a JSON reply listing one chat's messages around a sequence number, mapping its
 * snake_case keys onto camelCase properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageContextResponse(
    @SerialName("chat_id") val chatId: String,
    @SerialName("around_sequence") val aroundSequence: Long,
    val messages: List<ChatMessageDto>,
)
