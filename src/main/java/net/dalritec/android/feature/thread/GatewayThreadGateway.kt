/*
 * Implements ThreadGateway by forwarding each call straight to GatewayApi, adding no state or
 * logic of its own. Every method passes its arguments on unchanged and returns the API's response
 * object as is. The optional validateAccessToken callback is handed through for receipt summaries,
 * marking, sending and editing. listMessages, sendSecretMessage and deleteMessage take no such
 * callback.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.ConversationReceiptSummary
import net.dalritec.android.core.model.MessageListResponse
import net.dalritec.android.core.model.ReceiptSummary
import net.dalritec.android.core.model.SecretMessageRequest
import net.dalritec.android.core.model.SendChatMessageRequest
import net.dalritec.android.core.network.GatewayApi

/**
 * Holds only the injected GatewayApi, so it behaves exactly as that API does.
 */
class GatewayThreadGateway(
    private val api: GatewayApi,
) : ThreadGateway {
    /**
     * Paging arguments are passed positionally; a null limit or beforeSequence is forwarded as
     * null, leaving any default to the API.
     */
    override fun listMessages(
        chatId: String,
        limit: Int?,
        beforeSequence: Long?,
    ): MessageListResponse = api.listMessages(chatId, limit, beforeSequence)

    /**
     * validateAccessToken may be null and is forwarded as is, so whether and when it runs is up to
     * GatewayApi.
     */
    override fun receiptSummary(
        chatId: String,
        validateAccessToken: ((token: String?) -> Unit)?,
    ): ConversationReceiptSummary = api.getConversationReceiptSummary(
        chatId = chatId,
        validateAccessToken = validateAccessToken,
    )

    override fun markDelivered(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((token: String?) -> Unit)?,
    ): ReceiptSummary = api.markConversationDelivered(
        chatId = chatId,
        sequence = sequence,
        validateAccessToken = validateAccessToken,
    )

    override fun markRead(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((token: String?) -> Unit)?,
    ): ReceiptSummary = api.markConversationRead(
        chatId = chatId,
        sequence = sequence,
        validateAccessToken = validateAccessToken,
    )

    override fun sendMessage(
        chatId: String,
        request: SendChatMessageRequest,
        validateAccessToken: ((token: String?) -> Unit)?,
    ): ChatMessageDto = api.sendChatMessage(
        chatId = chatId,
        request = request,
        validateAccessToken = validateAccessToken,
    )

    /**
     * Unlike sendMessage, no token-validation callback is accepted or forwarded here.
     */
    override fun sendSecretMessage(
        chatId: String,
        request: SecretMessageRequest,
    ): ChatMessageDto = api.sendSecretMessage(
        chatId = chatId,
        request = request,
    )

    override fun editMessage(
        chatId: String,
        messageId: String,
        body: String,
        validateAccessToken: ((token: String?) -> Unit)?,
    ): ChatMessageDto = api.editChatMessage(
        chatId = chatId,
        messageId = messageId,
        body = body,
        validateAccessToken = validateAccessToken,
    )

    /**
     * Like sendSecretMessage, takes no validateAccessToken callback and returns whatever
     * ChatMessageDto the API gives back.
     */
    override fun deleteMessage(
        chatId: String,
        messageId: String,
    ): ChatMessageDto = api.deleteChatMessage(
        chatId = chatId,
        messageId = messageId,
    )
}
