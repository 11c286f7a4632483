package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of GET /v1/chats; the next_before_* cursors are absent on the last page.
 */
@Serializable
data class ConversationListResponse(
    val conversations: List<ConversationSummaryDto> = emptyList(),
    @SerialName("next_before_created_at") val nextBeforeCreatedAt: String? = null,
    @SerialName("next_before_conversation_id") val nextBeforeConversationId: String? = null,
)
