/*
 * Holds the display data for one message: its text, an optional sender label, flags for own and
 * deleted messages, and an optional attachment kind.
 */
package net.dalritec.android.feature.conversations

data class ConversationMessagePreview(
    val text: String,
    val senderLabel: String?,
    val isOwn: Boolean,
    val deleted: Boolean,
    val attachmentKind: String?,
)
