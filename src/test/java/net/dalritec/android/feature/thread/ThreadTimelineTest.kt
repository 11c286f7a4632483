/*
 * Checks the keys buildThreadTimeline makes: one divider per day in the given zone, and a
 * new-messages divider before the first unread message from someone else.
 */
package net.dalritec.android.feature.thread

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class ThreadTimelineTest {
    /**
     * Every time is 23:30 UTC, so UTC+3 moves each message to the next day; a null day leaves
     * createdAt empty.
     */
    private fun message(id: String, sequence: Long, day: Int?, own: Boolean) =
        dto(id, sequence, if (own) "usr_me" else "usr_peer")
            .copy(createdAt = day?.let { "2024-05-0${it}T23:30:00Z" }.orEmpty())
            .toThreadMessage("usr_me", ThreadConversationKind.Direct, emptyList())

    @Test
    fun oneDividerPerDayAndTheNewMessagesDividerBeforeTheFirstUnreadFromOthers() {
        val messages = listOf(
            message("a", 1, 1, own = false), message("b", 2, 1, own = true), message("c", 3, 2, own = true),
            message("d", 4, 2, own = false), message("e", 5, null, own = false), message("f", 6, 1, own = false),
        )
        // Within 2..6, b and c are own, so the divider goes before d; e has no date and f's day
        // already has a divider, so neither gets one.
        assertEquals(
            listOf("day:2024-05-01", "a", "b", "day:2024-05-02", "c", "new-messages", "d", "e", "f"),
            buildThreadTimeline(messages, 2L..6L, ZoneOffset.UTC).map { it.key },
        )
        // The day follows the given zone; no unread range means no divider.
        assertEquals(
            listOf("day:2024-05-02", "a", "b", "day:2024-05-03", "c", "d", "e", "f"),
            buildThreadTimeline(messages, null, ZoneOffset.ofHours(3)).map { it.key },
        )
        // No message lies in 7..9, so the list is the six messages plus two day dividers.
        assertEquals(8, buildThreadTimeline(messages, 7L..9L, ZoneOffset.UTC).size)
    }
}
