/*
 * Draws one row of an index-based lazy list: it looks up the conversation at the given position,
 * works out whether that row is selected by comparing ids, and passes the avatar map and the three
 * callbacks straight to ConversationRow.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.dalritec.android.core.model.AvatarBinary

// Renders the conversation row at a list index, marking it when it is the selected one.
internal class ConversationListScreenItemContent(
    private val items: List<ConversationListItem>,
    private val selectedConversationId: String?,
    private val avatarImages: Map<String, AvatarBinary>,
    private val onOpenConversation: (ConversationListItem) -> Unit,
    private val onManageConversation: (ConversationListItem) -> Unit,
    private val onLoadAvatar: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this throws IndexOutOfBoundsException. The list's
        // item count must therefore come from this same list.
        val item = items[index]
        // Any row whose id equals selectedConversationId is drawn as selected.
        ConversationRow(
            item = item,
            selected = item.id == selectedConversationId,
            avatarImages = avatarImages,
            onOpenConversation = onOpenConversation,
            onManageConversation = onManageConversation,
            onLoadAvatar = onLoadAvatar,
        )
    }
}
