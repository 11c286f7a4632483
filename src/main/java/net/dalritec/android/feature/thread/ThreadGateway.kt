/*
 * Declares thread operations: paged listing, sending plain or secret messages, editing, deleting,
 * and read, delivery and receipt updates. Each is a plain function, not suspend, and returns its
 * result directly.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.ConversationReceiptSummary
import net.dalritec.android.core.model.MessageListResponse
import net.dalritec.android.core.model.ReceiptSummary
import net.dalritec.android.core.model.SecretMessageRequest
import net.dalritec.android.core.model.SendChatMessageRequest

interface ThreadGateway {
    /**
     * Both paging parameters are nullable, so callers can omit a page size or a sequence bound.
     */
    fun listMessages(chatId: String, limit: Int?, beforeSequence: Long?): MessageListResponse
    /**
     * validateAccessToken defaults to null, so callers may skip this hook, which receives a
     * nullable string.
     */
    fun sendMessage(
        chatId: String,
        request: SendChatMessageRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ChatMessageDto
    /**
     * Unlike sendMessage, this method takes no access-token hook.
     */
    fun sendSecretMessage(chatId: String, request: SecretMessageRequest): ChatMessageDto
    fun editMessage(
        chatId: String,
        messageId: String,
        body: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ChatMessageDto
    fun deleteMessage(chatId: String, messageId: String): ChatMessageDto
    fun markRead(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ReceiptSummary
    fun markDelivered(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ReceiptSummary
    fun receiptSummary(
        chatId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationReceiptSummary
}
