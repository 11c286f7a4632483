/*
 * Runs an attachment upload only while the account scope is current. Any exception, including one
 * from requireCurrent, becomes a failed Result instead of being thrown.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.media.MediaRepository
import net.dalritec.android.feature.media.MediaUploadInput
import net.dalritec.android.feature.media.MediaUploadResult

internal fun uploadAttachmentResult(
    scope: AccountCacheScope,
    repository: MediaRepository,
    input: MediaUploadInput,
): Result<MediaUploadResult> = runCatching {
    scope.requireCurrent()
    repository.uploadAttachment(input, scope)
}
