/*
 * Carries one realtime chat event as decoded from JSON with kotlinx.serialization. A single flat
 * shape covers every event kind. The type string and the chat id are always present. Message,
 * edit, deletion, receipt, lifecycle and notification fields stay null when an event does not send
 * them.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type and chatId lack defaults, so decoding fails only when those keys are missing. Whether
 * keys not listed here are accepted depends on the Json configuration used to decode.
 */
@Serializable
data class RealtimeEventDto(
    val type: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("message_id") val messageId: String? = null,
    val sequence: Long? = null,
    @SerialName("sender_user_id") val senderUserId: String? = null,
    val body: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    @SerialName("edit_version") val editVersion: Int? = null,
    @SerialName("root_post_id") val rootPostId: String? = null,
    @SerialName("reply_to") val replyTo: MessageReferencePreviewDto? = null,
    @SerialName("forwarded_from") val forwardedFrom: MessageReferencePreviewDto? = null,
    val attachments: List<ChatAttachmentDto>? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("deleted_by_user_id") val deletedByUserId: String? = null,
    @SerialName("receipt_user_id") val receiptUserId: String? = null,
    @SerialName("delivered_seq") val deliveredSeq: Long? = null,
    @SerialName("read_seq") val readSeq: Long? = null,
    @SerialName("conversation_type") val conversationType: String? = null,
    @SerialName("lifecycle_state") val lifecycleState: String? = null,
    @SerialName("actor_user_id") val actorUserId: String? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("android_notification_event_key") val androidNotificationEventKey: String? = null,
)
