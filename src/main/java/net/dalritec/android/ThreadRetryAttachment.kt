/*
 * Adapts ThreadViewModel.retryAttachment into a String callback that forwards the attachment id
 * unchanged.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadRetryAttachment(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    override fun invoke(attachmentId: String) = viewModel.retryAttachment(attachmentId)
}
