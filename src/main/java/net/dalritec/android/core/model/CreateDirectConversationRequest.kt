/*
 * Request body naming the peer user, serialized under the key peer_user_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDirectConversationRequest(
    @SerialName("peer_user_id")
    val peerUserId: String,
)
