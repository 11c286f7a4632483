/*
 * Converts an open thread's state to its cached record and back. Writing goes through
 * toCachedState, which turns each message and its reply or forward preview into cached
 * counterparts and stores enums by name. Reading goes through toThreadState, which parses those
 * names, checks ids and returns null or throws on records it cannot map. Both directions must
 * change together, field for field, so a round trip gives back the same state.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.feature.conversations.requireIdentifier

/**
 * The chat id is passed in already normalized. Enums are stored by name, so renaming a constant
 * changes what older records map to.
 */
internal fun ThreadState.toCachedState(chatId: String): CachedThreadState =
    CachedThreadState(
        chatId = chatId,
        kind = kind.name,
        messages = messages.map { it.toCachedMessage() },
        receipts = receipts.map { CachedThreadReceiptParticipant(it.userId, it.deliveredSeq, it.readSeq) },
    )

/**
 * An unknown kind gives null, which read treats as a miss; an unknown lifecycle or a bad id
 * throws, and read's runCatching turns that into null too. An unknown receipt status is dropped.
 */
internal fun CachedThreadState.toThreadState(): ThreadState? {
    val threadKind = runCatching { ThreadConversationKind.valueOf(kind) }.getOrNull() ?: return null
    return ThreadState(
        chatId = chatId.requireIdentifier("chat_id"),
        kind = threadKind,
        messages = messages.map { it.toThreadMessage() },
        receipts = receipts.map {
            // A negative stored sequence is clamped, so a delivered value of -3 reads back as 0.
            ThreadReceiptParticipant(it.userId, it.deliveredSeq.coerceAtLeast(0), it.readSeq.coerceAtLeast(0))
        },
    )
}

/**
 * Lifecycle and receipt status become names; a null receipt status stays null, and attachments are
 * passed through unchanged.
 */
private fun ThreadMessage.toCachedMessage(): CachedThreadMessage =
    CachedThreadMessage(
        id = id,
        chatId = chatId,
        sequence = sequence,
        senderUserId = senderUserId,
        senderLabel = senderLabel,
        body = body,
        displayBody = displayBody,
        idempotencyKey = idempotencyKey,
        editVersion = editVersion,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lifecycle = lifecycle.name,
        isOwn = isOwn,
        receiptStatus = receiptStatus?.name,
        replyTo = replyTo?.toCachedPreview(),
        forwardedFrom = forwardedFrom?.toCachedPreview(),
        attachments = attachments,
        canReply = canReply,
        canForward = canForward,
        canEdit = canEdit,
        canDelete = canDelete,
    )

/**
 * Only the message id is checked here, not chatId. An unknown lifecycle makes valueOf throw,
 * failing the whole read, while an unknown receipt status only becomes null.
 */
private fun CachedThreadMessage.toThreadMessage(): ThreadMessage =
    ThreadMessage(
        id = id.requireIdentifier("message_id"),
        chatId = chatId,
        sequence = sequence,
        senderUserId = senderUserId,
        senderLabel = senderLabel,
        body = body,
        displayBody = displayBody,
        idempotencyKey = idempotencyKey,
        editVersion = editVersion,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lifecycle = ThreadMessageLifecycle.valueOf(lifecycle),
        isOwn = isOwn,
        receiptStatus = receiptStatus?.let { runCatching { ThreadReceiptVisualStatus.valueOf(it) }.getOrNull() },
        replyTo = replyTo?.toPreview(),
        forwardedFrom = forwardedFrom?.toPreview(),
        attachments = attachments,
        canReply = canReply,
        canForward = canForward,
        canEdit = canEdit,
        canDelete = canDelete,
    )

/**
 * The arguments are positional, so their order must match the parameter order of the cached
 * preview class; same-typed fields swapped here would not fail to compile.
 */
private fun ThreadReferencePreview.toCachedPreview(): CachedThreadReferencePreview =
    CachedThreadReferencePreview(chatId, chatType, messageId, sequence, senderUserId, bodyPreview, hasAttachments, createdAt)

private fun CachedThreadReferencePreview.toPreview(): ThreadReferencePreview =
    ThreadReferencePreview(chatId, chatType, messageId, sequence, senderUserId, bodyPreview, hasAttachments, createdAt)
