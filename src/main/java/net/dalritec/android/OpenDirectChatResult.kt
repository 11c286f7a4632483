package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.conversations.ConversationListItem

/**
 * Thin wrapper over openDirectThread: userId becomes peerUserId, the other arguments pass
 * through unchanged, and the repository's Result is returned as is.
 */
internal fun openDirectChatResult(
    appGraph: AndroidAppGraph,
    userId: String,
    displayName: String,
    avatarUrl: String,
    visibleConversations: List<ConversationListItem>,
    accountScope: AccountCacheScope
): Result<ConversationListItem> =
    appGraph.conversationRepository.openDirectThread(
        peerUserId = userId,
        displayName = displayName,
        avatarUrl = avatarUrl,
        visibleConversations = visibleConversations,
        scope = accountScope
    )
