package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadLoadAttachmentBinary(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    /**
     * The string taken here is named a message id. It is forwarded unchanged to the view model.
     */
    override fun invoke(messageId: String) = viewModel.loadAttachmentBinary(messageId)
}
