/*
 * Serializable flat record of one conversation list row, holding display text, avatar references,
 * unread count, lifecycle state and memberships.
 */
package net.dalritec.android.feature.conversations

import kotlinx.serialization.Serializable
import net.dalritec.android.core.model.ConversationMembershipDto

/**
 * latestSequence and readSequence default to null, so kotlinx.serialization treats them as
 * optional and still decodes encoded data that lacks those keys.
 */
@Serializable
internal data class CachedConversationListItem(
    val id: String,
    val kind: String,
    val title: String,
    val secondaryLabel: String,
    val avatarAssetId: String?,
    val avatarUrl: String?,
    val avatarUserId: String?,
    val unreadCount: Int,
    val updatedAt: String,
    val lifecycleState: String,
    val canManageLifecycle: Boolean,
    val memberships: List<ConversationMembershipDto>,
    val latestSequence: Long? = null,
    val readSequence: Long? = null,
)
