/*
 * Deletes one message in the thread's chat through the view model's repository, guarded by the
 * account cache scope.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

internal class ThreadViewModelDeleteResult(
  private val scope: AccountCacheScope,
  private val model: ThreadViewModel,
  private val state: ThreadUiState,
  private val message: ThreadMessage,
) {
  suspend operator fun invoke(): ThreadActionResult? {
    // Null means no request was made.
    if (!scope.isCurrent()) return null
    return model.repository.deleteMessage(
      chatId = state.chatId,
      messageId = message.id,
    )
  }
}
