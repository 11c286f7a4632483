/*
 * Pairs the target chat ID with the message payload to send.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.SendChatMessageRequest

internal data class ThreadSendRequest(
    val chatId: String,
    val payload: SendChatMessageRequest,
)
