package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadLoadAttachmentPreview(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    /**
     * Takes a media id and forwards it unchanged for preview loading.
     */
    override fun invoke(mediaId: String) = viewModel.loadAttachmentPreview(mediaId)
}
