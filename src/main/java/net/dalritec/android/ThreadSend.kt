/*
 * Wraps ThreadViewModel.send as a no-argument callback for one view model.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadSend(
    private val viewModel: ThreadViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.send()
}
