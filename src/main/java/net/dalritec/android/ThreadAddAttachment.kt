/*
 * Exposes ThreadViewModel.addAttachment as a plain function value that takes a MediaUploadInput,
 * so it can be passed around as a callback.
 */
package net.dalritec.android

import net.dalritec.android.feature.media.MediaUploadInput
import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadAddAttachment(
    private val viewModel: ThreadViewModel,
) : (MediaUploadInput) -> Unit {
    override fun invoke(attachment: MediaUploadInput) = viewModel.addAttachment(attachment)
}
