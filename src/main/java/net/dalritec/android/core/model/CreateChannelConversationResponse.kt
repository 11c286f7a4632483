/*
 * Response carrying the channel ID, decoded from the JSON key channel_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateChannelConversationResponse(
    @SerialName("channel_id")
    val channelId: String,
)
