/*
 * Carries the resolved thread kind, the anchor context and an optional conversation row for
 * opening a thread from a notification, and derives the title to show from them. The
 * conversation's own title wins when it passes hasDisplayTitle; otherwise only Direct and Secret
 * chats fall back to a sender label.
 */
package net.dalritec.android.feature.notifications

import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadMessageLifecycle
import net.dalritec.android.feature.thread.ThreadNotificationContext

data class NotificationThreadDestination(
    val kind: ThreadConversationKind,
    val anchor: ThreadNotificationContext,
    val conversation: ConversationListItem?,
) {
    /**
     * The fallback message must match both the anchor's message id and its sequence, must not be
     * own or Deleted, and must come from the conversation's avatar user when one is set. Its label
     * is dropped, giving null, when it is blank, equals the sender id or starts with usr_.
     */
    val displayTitle: String?
        get() = conversation?.takeIf { it.hasDisplayTitle() }?.title
            ?: if (kind == ThreadConversationKind.Direct || kind == ThreadConversationKind.Secret) {
                // Fall back to the sender of the anchored incoming message in one-to-one chats.
                anchor.messages.firstOrNull { message ->
                    message.id == anchor.messageId &&
                        message.sequence == anchor.aroundSequence &&
                        !message.isOwn &&
                        message.lifecycle != ThreadMessageLifecycle.Deleted
                }?.takeIf { message -> conversation?.avatarUserId == null || conversation.avatarUserId == message.senderUserId }
                    ?.let { message ->
                        message.senderLabel.takeIf { label ->
                            label.isNotBlank() &&
                                label != message.senderUserId &&
                                !label.startsWith("usr_")
                        }
                    }
            } else {
                // Group and Channel have no per-sender fallback, so a missing or unusable
                // conversation title yields null.
                null
            }
}
