/*
 * Holds one conversation summary decoded from JSON with kotlinx.serialization, where @SerialName
 * maps snake_case keys onto camelCase properties. Timestamps stay raw strings and sequence and
 * unread values stay plain numbers, so nothing here parses, orders or checks them.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId, type and createdAt have no default, so a payload missing any of them fails to
 * decode. Any other absent key becomes null, and a missing memberships key yields an empty list.
 */
@Serializable
data class ConversationSummaryDto(
    @SerialName("chat_id") val chatId: String,
    val type: String,
    val name: String? = null,
    val description: String? = null,
    @SerialName("avatar_asset_id") val avatarAssetId: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("participant_a_user_id") val participantAUserId: String? = null,
    @SerialName("participant_b_user_id") val participantBUserId: String? = null,
    @SerialName("participant_pair_key") val participantPairKey: String? = null,
    @SerialName("latest_sequence") val latestSequence: Long? = null,
    @SerialName("read_sequence") val readSequence: Long? = null,
    @SerialName("unread_count") val unreadCount: Int? = null,
    @SerialName("owner_user_id") val ownerUserId: String? = null,
    @SerialName("lifecycle_state") val lifecycleState: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("closed_by_user_id") val closedByUserId: String? = null,
    @SerialName("removed_at") val removedAt: String? = null,
    @SerialName("removed_by_user_id") val removedByUserId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String? = null,
    val memberships: List<ConversationMembershipDto> = emptyList(),
)
