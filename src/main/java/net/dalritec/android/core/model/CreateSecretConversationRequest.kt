/*
 * Request body carrying one peer user ID, serialized under the key peer_user_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateSecretConversationRequest(
    @SerialName("peer_user_id") val peerUserId: String
)
