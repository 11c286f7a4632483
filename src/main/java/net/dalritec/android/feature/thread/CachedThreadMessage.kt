/*
 * Holds one thread message with its sender, text, timestamps, reply and forward previews,
 * attachments and per-action permission flags, as a plain serializable value.
 */
package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable
import net.dalritec.android.core.model.ChatAttachmentDto

/**
 * No property has a default value, so under default Json settings every key, including the
 * nullable ones, must be present when decoding.
 */
@Serializable
internal data class CachedThreadMessage(
    val id: String,
    val chatId: String,
    val sequence: Long,
    val senderUserId: String,
    val senderLabel: String,
    val body: String,
    val displayBody: String,
    val idempotencyKey: String,
    val editVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val lifecycle: String,
    val isOwn: Boolean,
    val receiptStatus: String?,
    val replyTo: CachedThreadReferencePreview?,
    val forwardedFrom: CachedThreadReferencePreview?,
    val attachments: List<ChatAttachmentDto>,
    val canReply: Boolean,
    val canForward: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
