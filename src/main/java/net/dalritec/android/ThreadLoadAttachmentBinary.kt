package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadLoadAttachmentBinary(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    /**
     * Takes a media id and forwards it unchanged to the view model.
     */
    override fun invoke(mediaId: String) = viewModel.loadAttachmentBinary(mediaId)
}
