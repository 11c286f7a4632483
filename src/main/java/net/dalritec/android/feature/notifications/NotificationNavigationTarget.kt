/*
 * Navigation target for a tapped notification, whose factory checks both identifiers and quietly
 * drops out-of-range sequences and unknown conversation types.
 */
package net.dalritec.android.feature.notifications

data class NotificationNavigationTarget(
    val conversationId: String,
    val messageId: String,
    val aroundSequence: Long? = null,
    val conversationType: String? = null,
) {
    companion object {
        // Returns null unless both identifiers are safe; invalid sequence or type values are dropped.
        fun from(
            conversationId: String,
            messageId: String,
            aroundSequence: Long? = null,
            conversationType: String? = null,
        ): NotificationNavigationTarget? {
            // A null from either identifier check aborts; the target then carries the values that
            // check returned, not the raw inputs.
            val safeConversationId = safeInternalIdentifier(conversationId) ?: return null
            val safeMessageId = safeInternalIdentifier(messageId) ?: return null
            // Only positive sequences survive: 42 stays, while 0 or -5 become null.
            val safeSequence = aroundSequence?.takeIf { it > 0L }
            // The type match is case-sensitive, so "Group" becomes null.
            return NotificationNavigationTarget(
                conversationId = safeConversationId,
                messageId = safeMessageId,
                aroundSequence = safeSequence,
                conversationType = conversationType?.takeIf { it in setOf("direct", "secret", "group", "channel") },
            )
        }
    }
}
