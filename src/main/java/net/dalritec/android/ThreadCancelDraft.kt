/*
 * Wraps ThreadViewModel.cancelDraft as a no-argument callback bound to one view model.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadCancelDraft(
    private val viewModel: ThreadViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelDraft()
}
