/*
 * Serializable JSON body for sending a chat message, with snake_case wire keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a caller passes only the ones it uses.
 */
@Serializable
data class SendChatMessageRequest(
    val body: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    val attachments: List<ChatAttachmentDto>? = null,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    @SerialName("forward_from_chat_id") val forwardFromChatId: String? = null,
    @SerialName("forward_from_message_id") val forwardFromMessageId: String? = null,
)
