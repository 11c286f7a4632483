package net.dalritec.android.feature.conversations

// Maps a list index to the key of the conversation at that index.
internal class ConversationListScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ConversationListItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique and stable in a lazy list, because Compose fails on duplicate keys. The
     * index must be below items.size.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
