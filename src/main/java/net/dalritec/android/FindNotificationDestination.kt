package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.notifications.NotificationNavigationTarget

/**
 * Only the target's conversationId is used; note maxPages is passed last, after the account scope.
 */
internal suspend fun AndroidAppGraph.findNotificationDestination(
    maxPages: Int,
    target: NotificationNavigationTarget,
    accountScope: AccountCacheScope
): ConversationListItem? =
    conversationRepository.findNotificationConversation(target.conversationId, accountScope, maxPages)
