/*
 * Holds a conversation's name, description and optional avatar asset id; an absent avatar_asset_id
 * decodes to null.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationMetadataUpdateRequest(
    val name: String,
    val description: String,
    @SerialName("avatar_asset_id") val avatarAssetId: String? = null,
)
