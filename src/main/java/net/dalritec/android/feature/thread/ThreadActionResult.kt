/*
 * Result of a thread action: the affected message for send, update or delete, a receipt summary
 * for marking, or a ConversationError on failure.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ReceiptSummary
import net.dalritec.android.feature.conversations.ConversationError

sealed class ThreadActionResult {
    data class Sent(val message: ThreadMessage) : ThreadActionResult()
    data class Updated(val message: ThreadMessage) : ThreadActionResult()
    data class Deleted(val message: ThreadMessage) : ThreadActionResult()
    data class Marked(val receipt: ReceiptSummary) : ThreadActionResult()
    data class Failed(val error: ConversationError) : ThreadActionResult()
}
