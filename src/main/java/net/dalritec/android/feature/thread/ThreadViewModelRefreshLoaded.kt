package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

internal class ThreadViewModelRefreshLoaded(
  private val model: ThreadViewModel,
  private val current: ThreadUiState,
  private val scope: AccountCacheScope,
) {
  /**
   * Loads the newest page and keeps it as the cached snapshot. Errors are returned as a failure
   * instead of being thrown.
   */
  suspend operator fun invoke(): Result<ThreadState> = try {
    Result.success(
      model.repository.loadThread(
        chatId = current.chatId,
        kind = current.kind,
        scope = scope,
        persistSnapshot = true,
      ),
    )
  } catch (error: Throwable) {
    Result.failure(error)
  }
}
