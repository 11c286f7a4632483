/*
 * Loads an older page of the open thread from the repository, keyed by beforeSequence, and returns
 * it wrapped in a Result.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

internal class ThreadViewModelLoadOlderLoaded(
  private val model: ThreadViewModel,
  private val current: ThreadUiState,
  private val scope: AccountCacheScope,
  private val beforeSequence: Long,
) {
  suspend operator fun invoke(): Result<ThreadState> = try {
    // No scope check runs first; the scope is passed to the repository instead.
    Result.success(
      model.repository.loadThread(
        chatId = current.chatId,
        kind = current.kind,
        scope = scope,
        beforeSequence = beforeSequence,
      ),
    )
  } catch (error: Throwable) {
    Result.failure(error)
  }
}
