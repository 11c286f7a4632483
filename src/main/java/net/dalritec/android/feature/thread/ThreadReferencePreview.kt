package net.dalritec.android.feature.thread

/** Reference preview at the thread layer. */
data class ThreadReferencePreview(
    val chatId: String?,
    val chatType: String?,
    val messageId: String,
    val sequence: Long,
    val senderUserId: String?,
    val bodyPreview: String?,
    val hasAttachments: Boolean?,
    val createdAt: String?,
)
