package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

private class ThreadViewModelRefreshLoaded(
  private val model: ThreadViewModel,
  private val current: ThreadUiState,
  private val scope: AccountCacheScope,
) {
  /**
   * Loads with reload = false. Errors are returned as a failure instead of being thrown.
   */
  suspend operator fun invoke(): Result<ThreadState> = try {
    Result.success(
      model.repository.loadThread(
        chatId = current.chatId,
        kind = current.kind,
        scope = scope,
        reload = false,
      ),
    )
  } catch (error: Throwable) {
    Result.failure(error)
  }
}
