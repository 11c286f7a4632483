/*
 * Holds a messageId, an aroundSequence and a list of messages, plus receipts that default to
 * empty.
 */
package net.dalritec.android.feature.thread

data class ThreadNotificationContext(
    val messageId: String,
    val aroundSequence: Long,
    val messages: List<ThreadMessage>,
    val receipts: List<ThreadReceiptParticipant> = emptyList(),
)
