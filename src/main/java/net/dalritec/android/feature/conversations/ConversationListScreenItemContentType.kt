package net.dalritec.android.feature.conversations

// Maps a list index to the content type of the conversation at that index.
internal class ConversationListScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ConversationListItem>,
) : (Int) -> Any? {
    /**
     * The item count must come from this same items list, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
