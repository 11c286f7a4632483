/*
 * Converts chat message DTOs into thread messages and maps thread failures onto conversation
 * errors. toThreadMessage works out deleted and edited state first, and derives the body, display
 * text, permissions, previews and receipt status from those flags and the thread kind. Secret
 * threads get no plaintext body and no reply or forward previews. Receipt status is delegated to
 * resolveThreadReceiptStatus, and reference previews turn blank strings into null.
 */
package net.dalritec.android.feature.thread

import java.util.Locale
import java.util.UUID

import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.MessageReferencePreviewDto
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.feature.conversations.ConversationError
import net.dalritec.android.feature.conversations.mapConversationError
import net.dalritec.android.feature.profile.PublicUserProfile

internal const val DefaultThreadMessageLimit = 100

internal fun mapThreadError(error: Throwable): ConversationError {
    // The code is trimmed and lowercased first, so " Conversation_Closed " also maps to Conflict;
    // every other error takes the general conversation mapping.
    return if (error is GatewayError && error.code.trim().lowercase(Locale.ROOT) == "conversation_closed") {
        ConversationError.Conflict
    } else {
        mapConversationError(error)
    }
}

internal fun ChatMessageDto.toThreadMessage(
    actorUserId: String,
    kind: ThreadConversationKind,
    participantReceipts: List<ThreadReceiptParticipant>,
    publicProfileLookup: (String) -> PublicUserProfile? = { null },
): ThreadMessage {
    val isDeleted = !deletedAt.isNullOrBlank()
    val hasContent = !isDeleted
    // editVersion counts as edited only above 1, so version 2 with a null editedAt is still
    // Edited.
    val isEdited = !editedAt.isNullOrBlank() || editVersion > 1
    // Deleted is checked before Edited, so a deleted message that was edited reports Deleted.
    val lifecycle = when {
        isDeleted -> ThreadMessageLifecycle.Deleted
        isEdited -> ThreadMessageLifecycle.Edited
        else -> ThreadMessageLifecycle.Active
    }
    val isOwnMessage = senderUserId == actorUserId
    // Falls back to the raw sender id when no profile is found or its label is empty.
    val senderLabel = publicProfileLookup(senderUserId)
        ?.publicLabel
        ?.takeIf(String::isNotEmpty)
        ?: senderUserId
    val isSecretThread = kind == ThreadConversationKind.Secret
    // Deleted and secret messages carry an empty body, while displayBody shows a placeholder for
    // them instead.
    val plaintextBody = if (hasContent && !isSecretThread) body else ""
    val displayBody = when {
        isDeleted -> "Message deleted"
        kind == ThreadConversationKind.Secret -> "Encrypted message"
        else -> body
    }
    // The same flag gates replying; forwarding and deleting also require the actor to be the
    // sender.
    val canEdit = hasContent && !isSecretThread

    return ThreadMessage(
        id = messageId,
        chatId = chatId,
        sequence = sequence,
        senderUserId = senderUserId,
        senderLabel = senderLabel,
        body = plaintextBody,
        displayBody = displayBody,
        idempotencyKey = idempotencyKey,
        editVersion = editVersion,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lifecycle = lifecycle,
        isOwn = isOwnMessage,
        receiptStatus = resolveThreadReceiptStatus(
            message = ThreadReceiptMessage(
                sequence = sequence,
                senderUserId = senderUserId,
                deleted = isDeleted,
            ),
            actorUserId = actorUserId,
            participantReceipts = participantReceipts,
        ),
        replyTo = if (isSecretThread) null else replyTo?.toThreadReferencePreview(),
        forwardedFrom = if (isSecretThread) null else forwardedFrom?.toThreadReferencePreview(),
        attachments = attachments.orEmpty(),
        canEdit = canEdit,
        canReply = canEdit,
        canForward = canEdit && isOwnMessage,
        canDelete = canEdit && isOwnMessage,
    )
}

/**
 * A fresh random UUID on each call gives every send its own key.
 */
internal fun nextThreadIdempotencyKey(): String =
    "android-${UUID.randomUUID()}"

/**
 * Whitespace-only strings become null after trimming; messageId, sequence and hasAttachments pass
 * through unchanged.
 */
private fun MessageReferencePreviewDto.toThreadReferencePreview(): ThreadReferencePreview =
    ThreadReferencePreview(
        chatId = chatId?.trim()?.takeIf(String::isNotEmpty),
        chatType = chatType?.trim()?.takeIf(String::isNotEmpty),
        messageId = messageId,
        sequence = sequence,
        senderUserId = senderUserId?.trim()?.takeIf(String::isNotEmpty),
        bodyPreview = bodyPreview?.trim()?.takeIf(String::isNotEmpty),
        hasAttachments = hasAttachments,
        createdAt = createdAt?.trim()?.takeIf(String::isNotEmpty),
    )
