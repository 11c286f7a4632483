/*
 * Adapts ThreadViewModel.startEdit into a ThreadMessage callback, so whatever message it receives
 * goes straight to the view model.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadMessage
import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadStartEdit(
    private val viewModel: ThreadViewModel,
) : (ThreadMessage) -> Unit {
    override fun invoke(message: ThreadMessage) = viewModel.startEdit(message)
}
