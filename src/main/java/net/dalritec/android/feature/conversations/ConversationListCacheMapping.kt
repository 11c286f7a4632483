package net.dalritec.android.feature.conversations

internal fun ConversationListState.toCachedState(): CachedConversationListState =
    CachedConversationListState(
        items = items.map { it.toCachedItem() },
        nextBeforeCreatedAt = nextBeforeCreatedAt,
        nextBeforeConversationId = nextBeforeConversationId,
    )

internal fun CachedConversationListState.toConversationListState(): ConversationListState =
    ConversationListState(
        items = items.map { it.toConversationListItem() },
        nextBeforeCreatedAt = nextBeforeCreatedAt,
        nextBeforeConversationId = nextBeforeConversationId,
    )

/**
 * messagePreview is not stored, so restored items always come back with it null. kind is stored by
 * enum name, so renaming a constant changes what older records map to.
 */
private fun ConversationListItem.toCachedItem(): CachedConversationListItem =
    CachedConversationListItem(
        id = id,
        kind = kind.name,
        title = title,
        secondaryLabel = secondaryLabel,
        avatarAssetId = avatarAssetId,
        avatarUrl = avatarUrl,
        avatarUserId = avatarUserId,
        unreadCount = unreadCount,
        updatedAt = updatedAt,
        lifecycleState = lifecycleState,
        canManageLifecycle = canManageLifecycle,
        memberships = memberships,
        latestSequence = latestSequence,
        readSequence = readSequence,
    )

/**
 * If requireIdentifier throws, read's runCatching turns the whole cached list into null. Negative
 * stored unread counts are clamped, e.g. -3 becomes 0.
 */
private fun CachedConversationListItem.toConversationListItem(): ConversationListItem =
    ConversationListItem(
        id = id.requireIdentifier("chat_id"),
        kind = kind.toConversationKind(),
        title = title,
        secondaryLabel = secondaryLabel,
        avatarAssetId = avatarAssetId,
        avatarUrl = avatarUrl,
        avatarUserId = avatarUserId,
        unreadCount = unreadCount.coerceAtLeast(0),
        updatedAt = updatedAt,
        lifecycleState = lifecycleState,
        canManageLifecycle = canManageLifecycle,
        memberships = memberships,
        latestSequence = latestSequence,
        readSequence = readSequence,
    )

/**
 * valueOf is case-sensitive, so unknown or differently cased names fall back to Direct instead of
 * failing the read.
 */
private fun String.toConversationKind(): ConversationKind =
    runCatching { ConversationKind.valueOf(this) }
        .getOrDefault(ConversationKind.Direct)
