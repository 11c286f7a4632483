/*
 * Marks a chat sequence as delivered and then read, checking before each repository call that the
 * same thread opening and scope are still current.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope

internal class ThreadViewModelMarkVisibleNotificationResult(
  private val model: ThreadViewModel,
  private val openingId: Long,
  private val scope: AccountCacheScope,
  private val chatId: String,
  private val sequence: Long,
) {
  suspend operator fun invoke(): ThreadActionResult? {
    if (!model.isCurrentThread(openingId, scope)) return null
    model.repository.markDelivered(chatId, sequence, scope)
    // Checked again because markDelivered suspends, and the thread can change while it runs.
    if (!model.isCurrentThread(openingId, scope)) return null
    return model.repository.markRead(chatId, sequence, scope)
  }
}
