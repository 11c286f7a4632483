/*
 * Fetches an attachment preview by normalized media id, after checking the account cache scope, as
 * a Result.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.media.MediaRepository
import net.dalritec.android.feature.media.MessageAttachmentPreview

internal class ThreadViewModelLoadAttachmentPreviewResult(
  private val scope: AccountCacheScope,
  private val repository: MediaRepository,
  private val normalizedMediaId: String,
  private val chatId: String,
) {
  suspend operator fun invoke(): Result<MessageAttachmentPreview> = try {
    // If this check throws, the repository is not called and the error is returned as a failure.
    scope.requireCurrent()
    Result.success(
      repository.getMessageAttachmentPreview(normalizedMediaId, chatId),
    )
  } catch (error: Throwable) {
    Result.failure(error)
  }
}
