/*
 * Holds a JSON-serializable preview of a referenced message, mapping snake_case keys onto Kotlin
 * properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only messageId and sequence lack defaults, so decoding fails if either key is missing, while
 * every other absent key becomes null.
 */
@Serializable
data class MessageReferencePreviewDto(
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("chat_type") val chatType: String? = null,
    @SerialName("message_id") val messageId: String,
    val sequence: Long,
    @SerialName("sender_user_id") val senderUserId: String? = null,
    @SerialName("body_preview") val bodyPreview: String? = null,
    @SerialName("has_attachments") val hasAttachments: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
