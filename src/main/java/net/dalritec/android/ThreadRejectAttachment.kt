/*
 * Adapts ThreadViewModel.rejectAttachment into a Throwable callback that forwards the error it
 * receives unchanged.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadRejectAttachment(
    private val viewModel: ThreadViewModel,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = viewModel.rejectAttachment(error)
}
