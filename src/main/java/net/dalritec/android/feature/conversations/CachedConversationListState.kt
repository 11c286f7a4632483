/*
 * Serializable snapshot of cached conversation items plus the two paging values listConversations
 * accepts.
 */
package net.dalritec.android.feature.conversations

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedConversationListState(
    val items: List<CachedConversationListItem>,
    val nextBeforeCreatedAt: String?,
    val nextBeforeConversationId: String?,
)
