package net.dalritec.android.feature.thread

import java.time.LocalDate
import java.time.ZoneId
import net.dalritec.android.core.ui.messageDay

/**
 * One row of the thread list. The key is the lazy-list key: a message row uses the message id, so
 * day and divider keys carry a prefix that no message id has.
 */
internal sealed class ThreadTimelineRow {
    abstract val key: String

    data class Day(val date: LocalDate) : ThreadTimelineRow() {
        override val key: String get() = "day:$date"
    }

    data object NewMessages : ThreadTimelineRow() {
        override val key: String get() = "new-messages"
    }

    data class Message(val message: ThreadMessage) : ThreadTimelineRow() {
        override val key: String get() = message.id
    }
}

/**
 * A day row goes before the first message of each day (a day is shown once even if messages are
 * out of order); the new-messages row goes once, before the first message from someone else whose
 * sequence lies in [openingUnread].
 */
internal fun buildThreadTimeline(
    messages: List<ThreadMessage>,
    openingUnread: LongRange?,
    zoneId: ZoneId = ZoneId.systemDefault(),
): List<ThreadTimelineRow> {
    val rows = ArrayList<ThreadTimelineRow>(messages.size + 4)
    val days = HashSet<LocalDate>()
    var newMessagesShown = false
    messages.forEach { message ->
        messageDay(message.createdAt, zoneId)?.let { if (days.add(it)) rows += ThreadTimelineRow.Day(it) }
        if (!newMessagesShown && openingUnread != null && !message.isOwn && message.sequence in openingUnread) {
            rows += ThreadTimelineRow.NewMessages
            newMessagesShown = true
        }
        rows += ThreadTimelineRow.Message(message)
    }
    return rows
}
