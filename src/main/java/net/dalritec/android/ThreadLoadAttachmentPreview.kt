package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadLoadAttachmentPreview(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    /**
     * Takes an attachment id and forwards it unchanged for preview loading.
     */
    override fun invoke(attachmentId: String) = viewModel.loadAttachmentPreview(attachmentId)
}
