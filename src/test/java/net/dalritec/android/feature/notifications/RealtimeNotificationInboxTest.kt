/*
 * Drives RealtimeNotificationInbox with a settable clock and hand-built realtime events. It pins
 * down when a background message yields an alert, how tickets are redeemed, and how saved state
 * comes back. receive returns an alert only for the first sight of a new active message from
 * someone else. consume turns a pending ticket into a navigation target once. snapshot and the
 * saved constructor argument carry entries from one instance to another, and they are checked
 * against the scope and the retention window.
 */
package net.dalritec.android.feature.notifications

import net.dalritec.android.feature.thread.ThreadMessage
import net.dalritec.android.feature.thread.ThreadMessageLifecycle
import net.dalritec.android.feature.thread.ThreadRealtimeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class RealtimeNotificationInboxTest {
    /**
     * The clock lambda reads this on every call, so assigning it moves the inbox's time without
     * rebuilding the inbox.
     */
    private var now = 1_000L
    /**
     * Ten minutes in milliseconds; a fresh alert is expected to be kept until now plus this.
     */
    private val retention = 10 * 60 * 1_000L

    /**
     * usr_me is the receiving account, so events whose sender is usr_me count as the user's own.
     */
    private fun inbox(scope: String? = "scope-a", saved: RealtimeNotificationInbox.Snapshot? = null) =
        RealtimeNotificationInbox("usr_me", clock = { now }, scope = scope, saved = saved)

    /**
     * The event's own chatId is always dm_1, and the chatId parameter sets only the message's
     * chat, which lets a case make the two disagree.
     */
    private fun event(
        messageId: String,
        sequence: Long = 1,
        sender: String = "usr_peer",
        type: String = "message.created",
        chatId: String = "dm_1",
        lifecycle: ThreadMessageLifecycle = ThreadMessageLifecycle.Active,
    ) = ThreadRealtimeEvent(
        type = type,
        chatId = "dm_1",
        conversationType = "direct",
        message = ThreadMessage(
            id = messageId, chatId = chatId, sequence = sequence, senderUserId = sender, body = "hi", displayBody = "hi",
            idempotencyKey = "k", editVersion = 0, createdAt = "t", updatedAt = "t", lifecycle = lifecycle, isOwn = false,
            receiptStatus = null, replyTo = null, forwardedFrom = null, attachments = emptyList(),
            canReply = true, canForward = true, canDelete = false, canEdit = false,
        ),
    )

    @Test
    fun onlyNewMessagesOfOthersAlertOnceWhileInTheBackground() {
        val inbox = inbox()
        // Each of these is dropped without touching revision: an own message, an update, a deleted
        // message, sequence 0, a message whose chat differs from the event's, and an id containing
        // a slash.
        assertNull(inbox.receive(event("msg_1", sender = "usr_me"), foreground = false))
        assertNull(inbox.receive(event("msg_1", type = "message.updated"), foreground = false))
        assertNull(inbox.receive(event("msg_1", lifecycle = ThreadMessageLifecycle.Deleted), foreground = false))
        assertNull(inbox.receive(event("msg_1", sequence = 0), foreground = false))
        assertNull(inbox.receive(event("msg_1", chatId = "dm_2"), foreground = false))
        assertNull(inbox.receive(event("bad/id"), foreground = false))
        assertEquals(0, inbox.revision)

        // Seen in the foreground: no alert, and none later for the same message.
        assertNull(inbox.receive(event("msg_fg"), foreground = true))
        assertNull(inbox.receive(event("msg_fg"), foreground = false))
        // Only the first, foreground receive of msg_fg raised revision; the repeat in the
        // background changed nothing.
        assertEquals(1, inbox.revision)

        val alert = inbox.receive(event("0123456789abcdef0123456789ABCDEF", sequence = 7), foreground = false)!!
        // At this point that is 1_000 + 600_000 = 601_000.
        assertEquals(now + retention, alert.retainUntil)
        assertNull(alert.replacedTicket)
        // The same message id in dashed form is the same message.
        assertNull(inbox.receive(event("01234567-89ab-cdef-0123-456789abcdef", sequence = 7), foreground = false))
        assertEquals(setOf(alert.ticket), inbox.pendingTickets())

        // The target carries the message id exactly as received, together with the event's chat,
        // the sequence and the conversation type.
        val target = inbox.consume(alert.ticket)!!
        assertEquals(NotificationNavigationTarget("dm_1", "0123456789abcdef0123456789ABCDEF", 7, "direct"), target)
        // A ticket opens at most once, and a string that is not a key opens nothing.
        assertNull(inbox.consume(alert.ticket))
        assertNull(inbox.consume("not-a-ticket"))

        inbox.receive(event("msg_2"), foreground = false)!!
        // msg_2 is the only pending alert, because the earlier ticket was consumed, so clear
        // returns one element.
        assertEquals(1, inbox.clear().size)
        // Clearing forgets what was seen, so the message may alert again.
        assertNotNull(inbox.receive(event("msg_2"), foreground = false))
    }

    @Test
    fun entriesAreCappedAndExpire() {
        val inbox = inbox()
        // Fills the inbox to 32 pending alerts, all stamped at 1_000.
        val alerts = (1..32).map { inbox.receive(event("msg_$it", sequence = it.toLong()), foreground = false)!! }
        assertEquals(32, inbox.pendingTickets().size)
        // The 33rd alert evicts the oldest and reports its ticket as replacedTicket, and the count
        // stays at 32.
        val next = inbox.receive(event("msg_33", sequence = 33), foreground = false)!!
        assertEquals(alerts.first().ticket, next.replacedTicket)
        assertNull(inbox.consume(alerts.first().ticket))
        assertEquals(32, inbox.pendingTickets().size)

        // now becomes 601_000, exactly every entry's retainUntil, so an entry counts as expired
        // once its end time is reached.
        now += retention
        // Expired: the ticket no longer opens, and the message is no longer remembered.
        assertNull(inbox.consume(alerts[1].ticket))
        assertNotNull(inbox.receive(event("msg_3", sequence = 3), foreground = false))
        // Only the alert just made is left, since all 33 earlier entries expired together.
        assertEquals(1, inbox.pendingTickets().size)
    }

    @Test
    fun savedStateIsRestoredOnlyForTheSameScopeAndWithinRetention() {
        // kept is stamped at 1_000 and ends at 601_000; later is stamped at 2_000 and ends at
        // 602_000.
        val first = inbox()
        val kept = first.receive(event("msg_1"), foreground = false)!!
        now += 1_000
        val later = first.receive(event("msg_2", sequence = 2), foreground = false)!!
        val snapshot = first.snapshot()!!

        // A different scope restores nothing.
        assertEquals(emptySet<String>(), inbox(scope = "scope-b", saved = snapshot).pendingTickets())
        // An inbox without a scope has no snapshot to give.
        assertNull(inbox(scope = null, saved = snapshot).snapshot())

        // now becomes 2_000 + 599_500 = 601_500, which is past kept's end and before later's, so
        // only later survives.
        now += retention - 500
        val restored = inbox(saved = snapshot)
        assertEquals(setOf(later.ticket), restored.pendingTickets())
        assertNull(restored.consume(kept.ticket))
        // Remembered messages stay remembered after the restore.
        assertNull(restored.receive(event("msg_2", sequence = 2), foreground = false))

        // An expiry further ahead than a fresh alert's is not believed.
        now = 0
        // At now = 0 a fresh alert would end at 600_000, so a saved end of 600_001 is beyond that,
        // and the restore keeps no entry.
        assertEquals(emptySet<String>(), inbox(saved = snapshot.copy(entries = snapshot.entries.map { it.copy(retainUntil = retention + 1) })).pendingTickets())
    }
}
