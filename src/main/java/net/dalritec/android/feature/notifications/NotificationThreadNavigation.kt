/*
 * Turns a notification navigation target into a NotificationThreadDestination, or null when the
 * target cannot be opened. The thread kind is settled from the verified kind, the notification's
 * type string, the id prefix or fetched metadata, in that order. Any conversation row is then
 * checked against the target before the anchor is loaded. Further optional lookups run only until
 * a row with a displayable title is found. Lookups wrapped in optionalMetadata turn ordinary
 * exceptions into null, while a null anchor ends resolution.
 */
package net.dalritec.android.feature.notifications

import java.util.concurrent.CancellationException

import net.dalritec.android.feature.conversations.ConversationKind
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadNotificationContext

/**
 * Page cap for the later title lookup; the earlier lookup, made only to learn the kind, passes
 * null instead.
 */
private const val OptionalConversationPageLimit = 3

suspend fun resolveNotificationThread(
    target: NotificationNavigationTarget,
    verifiedKind: ThreadConversationKind?,
    cached: ConversationListItem?,
    findConversation: suspend (maxPages: Int?) -> ConversationListItem?,
    loadAnchor: (sequence: Long, kind: ThreadConversationKind) -> ThreadNotificationContext?,
    loadDisplay: (metadata: ConversationListItem) -> ConversationListItem?,
): NotificationThreadDestination? {
    val anchorSequence = target.aroundSequence ?: return null
    val notificationKind = target.conversationType?.toNotificationKind()
    // A notification type that contradicts the verified kind rejects the target; an unknown type
    // maps to null and is ignored here.
    if (verifiedKind != null && notificationKind != null && notificationKind != verifiedKind) {
        return null
    }
    // Without any other hint, infer the kind from the conversation id prefix.
    val kind = verifiedKind
        ?: notificationKind
        ?: if (cached == null) {
            // The prefix guess runs only with no cached row; with a cached row the kind is taken
            // from that row when safeKind is computed.
            when {
                target.conversationId.startsWith("dch_") -> ThreadConversationKind.Direct
                target.conversationId.startsWith("sch_") -> ThreadConversationKind.Secret
                else -> null
            }
        } else {
            null
        }
    var conversation =
        cached ?: if (kind == null) optionalMetadata { findConversation(null) } else null
    // For example, with no verified kind, no type, an unprefixed id and no cache, a fetched Group
    // row makes safeKind Group; with no row, resolution stops.
    val safeKind = kind ?: conversation?.kind?.toThreadConversationKind() ?: return null
    // A sch_ id opens only as Secret, whatever the other hints said.
    if (target.conversationId.startsWith("sch_") && safeKind != ThreadConversationKind.Secret) return null
    if (conversation != null && !conversation.matchesNotification(target, safeKind)) return null
    val anchor = loadAnchor(anchorSequence, safeKind) ?: return null
    // A row that already has a usable title needs no further lookups.
    if (conversation?.hasDisplayTitle() == true) {
        return NotificationThreadDestination(safeKind, anchor, conversation)
    }
    // A conversation already fetched above is not looked up again.
    val freshConversation = if (conversation == null || cached != null) {
        optionalMetadata { findConversation(OptionalConversationPageLimit) }
    } else {
        null
    }
    // A fresh row that disagrees with the target rejects the whole navigation rather than falling
    // back to the cached row.
    if (freshConversation != null && !freshConversation.matchesNotification(target, safeKind)) {
        return null
    }
    conversation = freshConversation ?: conversation
    val metadata = conversation
    if (metadata != null && !metadata.hasDisplayTitle()) {
        // A failed or null display load keeps the earlier row, so the destination may still carry
        // an untitled conversation.
        optionalMetadata { loadDisplay(metadata) }?.let { conversation = it }
    }
    return NotificationThreadDestination(safeKind, anchor, conversation)
}

/**
 * Rejects titles that are blank, repeat the conversation id or avatar user id, or start with usr_.
 */
fun ConversationListItem.hasDisplayTitle(): Boolean =
    title.isNotBlank() &&
        title != id &&
        title != avatarUserId &&
        !title.startsWith("usr_")

/**
 * True only when the row has the target's id, maps to the resolved kind and its lifecycleState is
 * not removed.
 */
private fun ConversationListItem.matchesNotification(
    target: NotificationNavigationTarget,
    kind: ThreadConversationKind,
) = id == target.conversationId &&
    this.kind.toThreadConversationKind() == kind &&
    lifecycleState != "removed"

/**
 * CancellationException is rethrown so coroutine cancellation still propagates; any other
 * Exception becomes null.
 */
private inline fun <T> optionalMetadata(load: () -> T?): T? =
    try {
        load()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

fun ConversationKind.toThreadConversationKind(): ThreadConversationKind = when (this) {
    ConversationKind.Direct -> ThreadConversationKind.Direct
    ConversationKind.Group -> ThreadConversationKind.Group
    ConversationKind.Channel -> ThreadConversationKind.Channel
    ConversationKind.Secret -> ThreadConversationKind.Secret
}

/**
 * Unrecognised type strings give null, so they neither conflict with the verified kind nor set
 * one.
 */
private fun String.toNotificationKind(): ThreadConversationKind? = when (this) {
    "direct" -> ThreadConversationKind.Direct
    "secret" -> ThreadConversationKind.Secret
    "group" -> ThreadConversationKind.Group
    "channel" -> ThreadConversationKind.Channel
    else -> null
}
