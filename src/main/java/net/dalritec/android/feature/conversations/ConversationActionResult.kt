/*
 * Outcome of a conversation action: the opened chat id or a ConversationError.
 */
package net.dalritec.android.feature.conversations

sealed class ConversationActionResult {
    data class Opened(val chatId: String) : ConversationActionResult()
    data class Failed(val error: ConversationError) : ConversationActionResult()
}
