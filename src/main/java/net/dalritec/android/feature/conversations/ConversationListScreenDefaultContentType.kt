package net.dalritec.android.feature.conversations

// Default content type for conversation list items: none.
internal object ConversationListScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every row the same content type, so Compose may reuse any row's
     * composition for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
