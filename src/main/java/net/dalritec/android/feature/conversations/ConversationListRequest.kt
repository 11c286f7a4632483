/*
 * Bundles an optional page limit with a nullable created-at and conversation-id cursor.
 */
package net.dalritec.android.feature.conversations

data class ConversationListRequest(
    val limit: Int?,
    val beforeCreatedAt: String?,
    val beforeConversationId: String?,
)
