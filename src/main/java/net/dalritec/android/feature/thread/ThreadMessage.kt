/*
 * Immutable snapshot of one chat message as the thread screen shows it, bundling content,
 * ordering, sender, reply and forward previews, attachments and the per-message reply, forward,
 * edit and delete flags.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ChatAttachmentDto

/**
 * senderLabel falls back to senderUserId when the caller omits it.
 */
data class ThreadMessage(
    val id: String,
    val chatId: String,
    val sequence: Long,
    val senderUserId: String,
    val senderLabel: String = senderUserId,
    val body: String,
    val displayBody: String,
    val idempotencyKey: String,
    val editVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val lifecycle: ThreadMessageLifecycle,
    val isOwn: Boolean,
    val receiptStatus: ThreadReceiptVisualStatus?,
    val replyTo: ThreadReferencePreview?,
    val forwardedFrom: ThreadReferencePreview?,
    val attachments: List<ChatAttachmentDto>,
    val canReply: Boolean,
    val canForward: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
