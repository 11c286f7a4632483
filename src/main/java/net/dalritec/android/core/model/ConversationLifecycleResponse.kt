/*
 * Models a conversation's lifecycle record, decoded by kotlinx.serialization with snake_case JSON
 * keys mapped onto camelCase properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if type, lifecycleState or ownerUserId is absent; every other key may be missing
 * and then reads as null.
 */
@Serializable
data class ConversationLifecycleResponse(
  @SerialName("chat_id") val chatId: String? = null,
  @SerialName("channel_id") val channelId: String? = null,
  val type: String,
  @SerialName("lifecycle_state") val lifecycleState: String,
  @SerialName("owner_user_id") val ownerUserId: String,
  @SerialName("closed_at") val closedAt: String? = null,
  @SerialName("closed_by_user_id") val closedByUserId: String? = null,
  @SerialName("removed_at") val removedAt: String? = null,
  @SerialName("removed_by_user_id") val removedByUserId: String? = null,
)
