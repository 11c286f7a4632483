/*
 * Exposes ConversationListViewModel.refresh as a no-argument callback, calling it once per
 * invocation.
 */
package net.dalritec.android

import net.dalritec.android.feature.conversations.ConversationListViewModel

private class RefreshConversationListFirstAction(
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
