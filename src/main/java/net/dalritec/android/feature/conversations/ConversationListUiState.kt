/*
 * With its defaults, this screen state describes an idle, error-free, empty list.
 */
package net.dalritec.android.feature.conversations

data class ConversationListUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val conversations: List<ConversationListItem> = emptyList(),
)
