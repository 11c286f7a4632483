package net.dalritec.android.feature.conversations

import net.dalritec.android.core.model.ConversationMembershipDto

data class ConversationListItem(
    val id: String,
    val kind: ConversationKind,
    val title: String,
    val secondaryLabel: String,
    val avatarAssetId: String?,
    val avatarUrl: String?,
    val avatarUserId: String? = null,
    val unreadCount: Int,
    val updatedAt: String,
    val lifecycleState: String,
    val canManageLifecycle: Boolean,
    val memberships: List<ConversationMembershipDto>,
    val latestSequence: Long? = null,
    val readSequence: Long? = null,
    val messagePreview: ConversationMessagePreview? = null,
) {
    /**
     * With read 7, latest 10 and unread 2, this gives 8..10. It is null if either sequence is
     * missing, nothing is unread, or read is negative or caught up.
     */
    fun openingUnreadRange(): LongRange? {
        val latest = latestSequence ?: return null
        val read = readSequence ?: return null
        return if (unreadCount <= 0 || read < 0 || read >= latest) null else (read + 1)..latest
    }
}
