package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of a conversation; role "admin" marks a member who manages it.
 */
@Serializable
data class ConversationMembershipDto(
    @SerialName("user_id") val userId: String,
    val role: String,
)
