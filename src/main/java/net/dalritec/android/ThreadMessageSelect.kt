/*
 * Adapts ThreadViewModel.selectMessage into a ThreadMessage callback, so whatever message it
 * receives goes straight to the view model.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadMessage
import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadMessageSelect(
    private val viewModel: ThreadViewModel,
) : (ThreadMessage) -> Unit {
    override fun invoke(message: ThreadMessage) = viewModel.selectMessage(message)
}
