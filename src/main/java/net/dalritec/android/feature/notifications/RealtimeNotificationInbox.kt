/*
 * Turns realtime thread events into deduplicated notification alerts, then resolves a tapped
 * alert's ticket back to a navigation target. Each accepted message is keyed by a digest of its
 * conversation and message id. That key goes into a bounded recent map for deduplication and, only
 * when the app is in the background, into a bounded entries map holding the ticket. Both maps keep
 * insertion order, so eviction removes the oldest item first. Items in both maps expire ten
 * minutes after acceptance, and a scoped instance can be saved with snapshot and restored through
 * the constructor.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.Serializable
import net.dalritec.android.feature.thread.ThreadMessageLifecycle
import net.dalritec.android.feature.thread.ThreadRealtimeEvent

internal class RealtimeNotificationInbox(
    private val currentUserId: String,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newTicket: () -> String = ::newNativePushKey,
    private val scope: String? = null,
    saved: Snapshot? = null,
) {
    data class Alert(val ticket: String, val retainUntil: Long, val replacedTicket: String?)

    @Serializable
    data class Entry(
        val retainUntil: Long,
        val ticket: String,
        val conversationId: String,
        val messageId: String,
        val sequence: Long,
        val conversationType: String? = null,
    ) {
        fun target(): NotificationNavigationTarget? {
            val target = NotificationNavigationTarget.from(
                conversationId,
                messageId,
                sequence,
                conversationType,
            )
            // Drops targets whose aroundSequence is null, so such entries are skipped on restore
            // and yield nothing on consume.
            return if (target?.aroundSequence == null) null else target
        }
    }

    @Serializable
    data class Snapshot(
        val scope: String,
        val entries: List<Entry>,
        val recent: Map<String, Long>,
    )

    private companion object {
        /**
         * 10 * 60 * 1,000 = 600,000 ms, which is ten minutes.
         */
        private const val RetentionMs = 10 * 60 * 1_000L
        const val MaxEntries = 32
        const val MaxRecent = 2_048

        fun messageKey(target: NotificationNavigationTarget): String = digestNativePush(
            "pushlab-message",
            target.conversationId,
            messageIdComparisonKey(target.messageId),
        )
    }

    /**
     * Counts newly recorded messages, foreground ones included, and starts at zero even when state
     * is restored.
     */
    var revision: Long = 0
        private set

    private val entries = linkedMapOf<String, Entry>()
    private val recent = linkedMapOf<String, Long>()

    init {
        // Only restore saved state of the same scope whose expiry still lies within the retention window.
        if (scope != null && saved?.scope == scope) {
            val minimum = clock()
            val maximum = minimum + RetentionMs
            // Rejects expiries already reached and any expiry beyond a fresh window. At now =
            // 1,000, accepted values are 1,001..601,000.
            val acceptedRetainUntil = (minimum + 1L)..maximum
            // Trimming happens before validation, so invalid items can leave fewer than the cap
            // restored.
            saved.recent.entries.toList().takeLast(MaxRecent).forEach { (key, retainUntil) ->
                if (isNativePushKey(key) && retainUntil in acceptedRetainUntil) recent[key] = retainUntil
            }
            saved.entries.takeLast(MaxEntries).forEach { entry ->
                val target = entry.target() ?: return@forEach
                if (isNativePushKey(entry.ticket) && entry.retainUntil in acceptedRetainUntil) {
                    // Re-keyed by the recomputed digest, so duplicates collapse to the later
                    // entry.
                    entries[messageKey(target)] = entry
                }
            }
        }
    }

    fun snapshot(): Snapshot? = scope?.let { Snapshot(it, entries.values.toList(), recent.toMap()) }

    fun pendingTickets(): Set<String> = entries.values.mapTo(mutableSetOf(), Entry::ticket)

    fun receive(
        event: ThreadRealtimeEvent,
        foreground: Boolean,
    ): Alert? {
        if (event.type != "message.created") return null
        val message = event.message ?: return null
        if (message.senderUserId == currentUserId || message.chatId != event.chatId) return null
        if (message.lifecycle == ThreadMessageLifecycle.Deleted || message.sequence <= 0L) return null
        val target = NotificationNavigationTarget.from(
            event.chatId,
            message.id,
            message.sequence,
            event.conversationType,
        ) ?: return null
        val now = clock()
        // Pruning before the duplicate check lets a message whose earlier record expired alert
        // again.
        entries.values.removeAll { it.retainUntil <= now }
        recent.values.removeAll { it <= now }
        val key = messageKey(target)
        // A message already alerted, or already seen in the foreground, produces no second alert.
        if (key in entries || key in recent) return null
        val retainUntil = now + RetentionMs
        if (recent.size == MaxRecent) recent.remove(recent.keys.first())
        recent[key] = retainUntil
        revision++
        if (foreground) return null
        var replacedTicket: String? = null
        // The evicted ticket is returned so the caller can withdraw its notification.
        if (entries.size == MaxEntries) replacedTicket = entries.remove(entries.keys.first())?.ticket
        val ticket = newTicket()
        entries[key] = Entry(
            retainUntil,
            ticket,
            target.conversationId,
            target.messageId,
            message.sequence,
            target.conversationType,
        )
        return Alert(ticket, retainUntil, replacedTicket)
    }

    fun consume(ticket: String): NotificationNavigationTarget? {
        if (!isNativePushKey(ticket)) return null
        val key = entries.entries.firstOrNull { it.value.ticket == ticket }?.key ?: return null
        // The entry is removed even if it is expired or has no target, so a ticket resolves at
        // most once.
        val entry = checkNotNull(entries.remove(key))
        val target = entry.target() ?: return null
        // An entry counts as live only while its expiry is strictly after now.
        return target.takeIf { entry.retainUntil > clock() }
    }

    /**
     * Returns pending tickets for cancellation, and clears recent so every message can alert
     * again.
     */
    fun clear(): List<String> {
        recent.clear()
        return entries.values.map { it.ticket }.also { entries.clear() }
    }
}
