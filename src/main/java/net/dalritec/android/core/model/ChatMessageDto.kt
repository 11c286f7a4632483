/*
 * Holds one chat message in its serialized form: its body with optional ciphertext and ratchet
 * counters, edit and deletion metadata, reply and forward previews, and attachments.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without a default (message, chat and sender ids, sequence, body, idempotency key, edit
 * version, created and updated times) must be present, or decoding fails; every other field is
 * nullable and defaults to null when its key is absent, and timestamps stay unparsed strings.
 */
@Serializable
data class ChatMessageDto(
    @SerialName("message_id") val messageId: String,
    @SerialName("chat_id") val chatId: String,
    val sequence: Long,
    @SerialName("sender_user_id") val senderUserId: String,
    val body: String,
    val ciphertext: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("ratchet_session_id") val ratchetSessionId: String? = null,
    @SerialName("ratchet_counter") val ratchetCounter: Long? = null,
    @SerialName("previous_chain_length") val previousChainLength: Long? = null,
    @SerialName("edit_version") val editVersion: Int,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("deleted_by_user_id") val deletedByUserId: String? = null,
    @SerialName("root_post_id") val rootPostId: String? = null,
    @SerialName("reply_to") val replyTo: MessageReferencePreviewDto? = null,
    @SerialName("forwarded_from") val forwardedFrom: MessageReferencePreviewDto? = null,
    val attachments: List<ChatAttachmentDto>? = null,
)
