/*
 * Maps a snake_case JSON channel record onto Kotlin properties through kotlinx.serialization.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if channelId, type, memberCount or createdAt is missing; name, description and
 * avatarAssetId fall back to null when absent.
 */
@Serializable
data class ChannelSubscriberMutationResponse(
    @SerialName("channel_id") val channelId: String,
    val type: String,
    val name: String? = null,
    val description: String? = null,
    @SerialName("avatar_asset_id") val avatarAssetId: String? = null,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("created_at") val createdAt: String,
)
