/*
 * Adapts ThreadViewModel.startForward into a ThreadMessage callback, so whatever message it
 * receives goes straight to the view model.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadMessage
import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadStartForward(
    private val viewModel: ThreadViewModel,
) : (ThreadMessage) -> Unit {
    override fun invoke(message: ThreadMessage) = viewModel.startForward(message)
}
