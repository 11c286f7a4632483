/*
 * Serializes a group's id, name, description, optional avatar asset and member user ids, using
 * snake_case JSON keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupConversationRequest(
    @SerialName("chat_id")
    val chatId: String,
    val name: String,
    val description: String,
    @SerialName("avatar_asset_id")
    val avatarAssetId: String? = null,
    @SerialName("member_user_ids")
    val memberUserIds: List<String>
)
