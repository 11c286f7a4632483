/*
 * Immutable pair of chat id and message id, compared on both fields.
 */
package net.dalritec.android.feature.thread

data class ThreadForwardReference(
    val chatId: String,
    val messageId: String,
)
