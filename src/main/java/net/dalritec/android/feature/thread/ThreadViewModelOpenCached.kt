/*
 * Reads the cached thread for a chat, kind and scope from the repository.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

internal class ThreadViewModelOpenCached(
  private val model: ThreadViewModel,
  private val chatId: String,
  private val kind: ThreadConversationKind,
  private val scope: AccountCacheScope,
) {
  suspend operator fun invoke(): ThreadState? = try {
    model.repository.loadCachedThread(
      chatId = chatId,
      kind = kind,
      scope = scope,
    )
  } catch (_: Throwable) {
    // A throw and a null read look the same to callers.
    null
  }
}
