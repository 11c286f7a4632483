/*
 * Pairs the loaded conversations with the nullable created-at and id cursor for the next request.
 */
package net.dalritec.android.feature.conversations

data class ConversationListState(
    val items: List<ConversationListItem>,
    val nextBeforeCreatedAt: String?,
    val nextBeforeConversationId: String?,
)
