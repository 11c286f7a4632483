/*
 * Sends the composer text as a new message, or saves it as an edit when a message is being edited,
 * if the account cache scope is still current.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.model.ChatAttachmentDto

internal class ThreadViewModelSendResult(
  private val scope: AccountCacheScope,
  private val state: ThreadUiState,
  private val model: ThreadViewModel,
  private val readyAttachments: List<Pair<String, ChatAttachmentDto>>,
) {
  suspend operator fun invoke(): ThreadActionResult? {
    if (!scope.isCurrent()) return null
    val editingMessageId = state.editingMessageId
    // Editing wins over reply, forward and attachments, which only the send path uses.
    return if (editingMessageId != null) {
      model.repository.editMessage(
        chatId = state.chatId,
        messageId = editingMessageId,
        body = state.composerText,
        requestScope = scope,
      )
    } else {
      model.repository.sendText(
        chatId = state.chatId,
        kind = state.kind,
        body = state.composerText,
        idempotencyKey = nextThreadIdempotencyKey(),
        replyToMessageId = state.replyDraft?.messageId,
        forwardFrom = state.forwardDraft?.let { draft ->
          ThreadForwardReference(chatId = draft.chatId ?: state.chatId, messageId = draft.messageId)
        },
        attachments = readyAttachments.map { it.second },
        requestScope = scope,
      )
    }
  }
}
