/*
 * Pure helpers that a thread view model uses to build draft keys and composer attachment entries,
 * and to merge message and receipt lists. Message merges key by id and use isNewerThan, so a
 * deleted copy or one with a higher edit version is not replaced by a stale one. Realtime upserts
 * also fill empty incoming fields from the existing copy. Receipts merge per user and keep the
 * highest sequences, and conversation errors map to user-facing text.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.feature.conversations.ConversationError
import net.dalritec.android.feature.media.ComposerAttachmentState
import net.dalritec.android.feature.media.ComposerAttachmentStatus
import net.dalritec.android.feature.media.MediaUploadInput
import net.dalritec.android.feature.media.MediaUploadResult

internal fun ThreadUiState.draftKey(): String? = draftKey(chatId, kind)

/**
 * Returns null when chatId is blank after trimming. Otherwise the kind's name is prefixed, so a
 * chatId of " 42 " becomes the kind's name, a colon and 42, and the same chat under two kinds gets
 * two keys.
 */
internal fun draftKey(chatId: String, kind: ThreadConversationKind): String? =
    chatId.trim().takeIf { it.isNotEmpty() }?.let { "${kind.name}:$it" }

/**
 * The mediaId stays null until an upload succeeds. A missing or blank filename falls back to the
 * kind's wireName, a blank mime type becomes application/octet-stream, and the size is the byte
 * count.
 */
internal fun MediaUploadInput.toComposerAttachment(
    localId: String,
    status: ComposerAttachmentStatus,
    progressPercent: Int?,
): ComposerAttachmentState =
    ComposerAttachmentState(
        localId = localId,
        mediaId = null,
        kind = kind.wireName,
        filename = filename?.trim()?.takeIf(String::isNotEmpty) ?: kind.wireName,
        sizeBytes = bytes.size.toLong(),
        mimeType = mimeType.trim().ifEmpty { "application/octet-stream" },
        status = status,
        progressPercent = progressPercent,
    )

/**
 * Only entries whose localId matches are rebuilt, and every other entry is returned as is. An
 * unknown localId leaves the list unchanged.
 */
internal fun updateAttachmentUploadState(
    attachments: List<ComposerAttachmentState>,
    localId: String,
    result: Result<MediaUploadResult>,
): List<ComposerAttachmentState> =
    attachments.map { attachment ->
        if (attachment.localId != localId) return@map attachment
        // On success, server metadata replaces local values, and the local filename is kept only
        // when the server returns none. On failure, the earlier fields stay, progress is cleared
        // and a fallback message is used when the throwable has none.
        result.fold(
            onSuccess = { uploaded ->
                attachment.copy(
                    mediaId = uploaded.assetId,
                    kind = uploaded.kind,
                    filename = uploaded.filename ?: attachment.filename,
                    sizeBytes = uploaded.sizeBytes,
                    mimeType = uploaded.mimeType,
                    status = ComposerAttachmentStatus.Ready,
                    progressPercent = 100,
                    errorMessage = null,
                )
            },
            onFailure = { throwable ->
                attachment.copy(
                    status = ComposerAttachmentStatus.Failed,
                    progressPercent = null,
                    errorMessage = throwable.message ?: "Attachment upload failed.",
                )
            },
        )
    }

/**
 * Secret messages lose their body, references and attachments, get placeholder display text and
 * have every action disabled. Other kinds return the same instance.
 */
fun ThreadMessage.sanitizedForKind(kind: ThreadConversationKind): ThreadMessage =
    if (kind == ThreadConversationKind.Secret) {
        copy(
            body = "",
            displayBody = "Encrypted message",
            replyTo = null,
            forwardedFrom = null,
            attachments = emptyList(),
            canEdit = false,
            canDelete = false,
            canReply = false,
            canForward = false,
        )
    } else {
        this
    }

/**
 * Arguments are positional, and the second is always null. A blank displayBody becomes null, and
 * attachments reduce to a yes/no flag.
 */
fun ThreadMessage.toReferencePreview(): ThreadReferencePreview =
    ThreadReferencePreview(
        chatId,
        null,
        id,
        sequence,
        senderUserId,
        displayBody.ifBlank { null },
        attachments.isNotEmpty(),
        createdAt,
    )

/**
 * Goes through the bulk merge, so the result is sorted by sequence and then id.
 */
internal fun upsertMessage(messages: List<ThreadMessage>, message: ThreadMessage): List<ThreadMessage> =
    mergeThreadMessages(messages, listOf(message))

internal fun mergeThreadMessages(
    existing: List<ThreadMessage>,
    incoming: List<ThreadMessage>,
): List<ThreadMessage> =
    buildMap {
        existing.forEach { put(it.id, it) }
        incoming.forEach { message ->
            val previous = this[message.id]
            // An incoming copy replaces the stored one unless the stored one wins. For example, a
            // stored editVersion of 3 beats an incoming 2, but an incoming deletion always
            // replaces. Duplicates within incoming are applied in order.
            if (previous == null || !isNewerThan(previous, message)) {
                put(message.id, message)
            }
        }
    }
        .values
        .sortedWith(compareBy(ThreadMessage::sequence, ThreadMessage::id))

/**
 * Unlike the bulk merge, this merges fields from the previous copy and sorts by sequence only. The
 * sort is stable, so ties keep list order.
 */
internal fun upsertRealtimeMessage(messages: List<ThreadMessage>, message: ThreadMessage): List<ThreadMessage> {
    val previous = messages.firstOrNull { it.id == message.id }
    val merged = when {
        previous == null -> message
        isNewerThan(previous, message) -> previous
        else -> mergeRealtimeUpdate(previous, message)
    }
    // Removes every entry with this id, appends the merged copy and then re-sorts.
    return (messages.filterNot { it.id == merged.id } + merged).sortedBy(ThreadMessage::sequence)
}

// A deletion always wins; otherwise the existing copy is kept if it is deleted or has a higher edit version.
private fun isNewerThan(existing: ThreadMessage, incoming: ThreadMessage): Boolean =
    incoming.lifecycle != ThreadMessageLifecycle.Deleted &&
        (existing.lifecycle == ThreadMessageLifecycle.Deleted || existing.editVersion > incoming.editVersion)

/**
 * Deletions pass through untouched. Otherwise incoming wins, except that empty strings, null
 * references and an empty attachment list keep the existing values, so a partial payload does not
 * erase known content.
 */
private fun mergeRealtimeUpdate(existing: ThreadMessage, incoming: ThreadMessage): ThreadMessage {
    if (incoming.lifecycle == ThreadMessageLifecycle.Deleted) return incoming
    return incoming.copy(
        body = incoming.body.ifEmpty { existing.body },
        displayBody = incoming.displayBody.ifEmpty { existing.displayBody },
        idempotencyKey = incoming.idempotencyKey.ifEmpty { existing.idempotencyKey },
        createdAt = incoming.createdAt.ifEmpty { existing.createdAt },
        updatedAt = incoming.updatedAt.ifEmpty { existing.updatedAt },
        senderLabel = if (
            incoming.senderLabel == incoming.senderUserId &&
            existing.senderUserId == incoming.senderUserId
        ) {
            // A label equal to the sender's user id counts as unresolved, so the earlier label for
            // the same sender is kept.
            existing.senderLabel
        } else {
            incoming.senderLabel
        },
        replyTo = incoming.replyTo ?: existing.replyTo,
        forwardedFrom = incoming.forwardedFrom ?: existing.forwardedFrom,
        attachments = incoming.attachments.ifEmpty { existing.attachments },
    )
}

internal fun upsertReceipt(
    receipts: List<ThreadReceiptParticipant>,
    receipt: ThreadReceiptParticipant,
): List<ThreadReceiptParticipant> {
    // Each user has at most one entry. Sequences only move forward: a previous readSeq of 10 and
    // an incoming 7 give 10, and the other fields come from the incoming receipt.
    val previous = receipts.firstOrNull { it.userId == receipt.userId }
    val merged = if (previous == null) {
        receipt
    } else {
        receipt.copy(
            deliveredSeq = maxOf(previous.deliveredSeq, receipt.deliveredSeq),
            readSeq = maxOf(previous.readSeq, receipt.readSeq),
        )
    }
    // The merged entry is appended at the end, so list order is not preserved.
    return receipts.filterNot { it.userId == receipt.userId } + merged
}

/**
 * The when has no else branch, so each new ConversationError must be mapped here.
 */
internal fun ConversationError.toThreadErrorMessage(): String =
    when (this) {
        ConversationError.Validation -> "Check the message and try again."
        ConversationError.Forbidden -> "You are not allowed to do that."
        ConversationError.NotFound -> "Message or chat not found."
        ConversationError.Conflict -> "This chat is closed or the action conflicts with current state."
        ConversationError.Unauthorized -> "Sign in again."
        ConversationError.Duplicate -> "Duplicate action ignored."
        ConversationError.RequestFailed -> "Request failed. Try again."
    }
