/*
 * Request body for creating a channel conversation, serialized with snake_case keys for the
 * channel, avatar and publisher fields.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the avatar asset ID has a default (null), so every other field must be supplied.
 */
@Serializable
data class CreateChannelConversationRequest(
    @SerialName("channel_id")
    val channelId: String,
    val name: String,
    val description: String,
    @SerialName("avatar_asset_id")
    val avatarAssetId: String? = null,
    @SerialName("publisher_user_ids")
    val publisherUserIds: List<String>,
)
