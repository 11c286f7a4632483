/*
 * Adapts ThreadViewModel.updateComposerText into a String callback; each call passes the text
 * through unchanged.
 */
package net.dalritec.android

import net.dalritec.android.feature.thread.ThreadViewModel

private class ThreadComposerTextUpdate(
    private val viewModel: ThreadViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateComposerText(value)
}
