/*
 * Calls refresh on the held ConversationListViewModel each time it is invoked, with no arguments.
 */
package net.dalritec.android

import net.dalritec.android.feature.conversations.ConversationListViewModel

private class RefreshConversationListSecondAction(
    private val viewModel: ConversationListViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
