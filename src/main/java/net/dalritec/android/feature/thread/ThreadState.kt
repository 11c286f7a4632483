/*
 * Holds one chat's ID, kind, messages and receipt participants together.
 */
package net.dalritec.android.feature.thread

data class ThreadState(
    val chatId: String,
    val kind: ThreadConversationKind,
    val messages: List<ThreadMessage>,
    val receipts: List<ThreadReceiptParticipant>,
)
