package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer to adding or removing a group member; callers read only the chat id.
 */
@Serializable
data class GroupMembershipMutationResponse(
    @SerialName("chat_id") val chatId: String,
)
