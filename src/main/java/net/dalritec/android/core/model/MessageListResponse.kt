/*
 * Decodes a JSON reply that carries just one property, a list of chat message DTOs.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageListResponse(
    val messages: List<ChatMessageDto>,
)
