/*
 * Exposes the view model's refresh as a plain callback for UI code.
 */
package net.dalritec.android

import net.dalritec.android.feature.conversations.ConversationListViewModel

internal fun conversationRefreshAction(
    viewModel: ConversationListViewModel
): () -> Unit = viewModel::refresh
