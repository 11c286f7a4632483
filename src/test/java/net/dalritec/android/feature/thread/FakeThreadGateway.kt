/*
 * Supplies test doubles for the thread tests. dto builds a ChatMessageDto with fixed keys and
 * timestamps. summary builds a receipt summary in which each participant's sequence fills both of
 * its numeric fields. FakeThreadGateway serves message pages and summaries from maps that the test
 * fills in, and it records sends, edits and list calls in lists. While failure is set, listing,
 * sending and editing throw it.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.ConversationReceiptSummary
import net.dalritec.android.core.model.MessageListResponse
import net.dalritec.android.core.model.ReceiptParticipantSummary
import net.dalritec.android.core.model.ReceiptSummary
import net.dalritec.android.core.model.SecretMessageRequest
import net.dalritec.android.core.model.SendChatMessageRequest

/**
 * The chat defaults to chat_1, and the idempotency key is "k-" plus the id.
 */
internal fun dto(
    id: String,
    sequence: Long,
    sender: String,
    body: String = "text $id",
    chatId: String = "chat_1",
    deletedAt: String? = null,
    editVersion: Int = 1,
) = ChatMessageDto(
    messageId = id, chatId = chatId, sequence = sequence, senderUserId = sender, body = body,
    idempotencyKey = "k-$id", editVersion = editVersion, createdAt = "2024-05-01T10:00:00Z",
    updatedAt = "2024-05-01T10:00:00Z", deletedAt = deletedAt,
)

/**
 * Each pair's number is passed twice to ReceiptParticipantSummary, so one value stands for both
 * fields.
 */
internal fun summary(chatId: String, actor: String, vararg reads: Pair<String, Long>) =
    ConversationReceiptSummary(chatId, actor, reads.map { (user, read) -> ReceiptParticipantSummary(user, read, read) })

/** The gateway as the repository sees it; it records what was asked and answers from its fields. */
internal class FakeThreadGateway : ThreadGateway {
    // Messages per chat id are kept in the order the test stores them, and listing does not sort
    // them.
    val pages = mutableMapOf<String, List<ChatMessageDto>>()
    var summaries = mutableMapOf<String, ConversationReceiptSummary>()
    // Only listMessages, sendMessage and editMessage throw this; the receipt calls ignore it.
    var failure: Throwable? = null
    val sent = mutableListOf<SendChatMessageRequest>()
    val edits = mutableListOf<String>()
    // Records the chat and cursor of every list call, including ones that then throw.
    val listed = mutableListOf<Pair<String, Long?>>()

    override fun listMessages(chatId: String, limit: Int?, beforeSequence: Long?): MessageListResponse {
        listed += chatId to beforeSequence
        failure?.let { throw it }
        // Paging is emulated by keeping only sequences below beforeSequence. limit is ignored, and
        // an unknown chat gives an empty page.
        return MessageListResponse(pages[chatId].orEmpty().filter { beforeSequence == null || it.sequence < beforeSequence })
    }

    override fun sendMessage(chatId: String, request: SendChatMessageRequest, validateAccessToken: ((String?) -> Unit)?): ChatMessageDto {
        failure?.let { throw it }
        sent += request
        // Replies with ids sent1, sent2 and so on at sequences 101, 102 and so on. The failure
        // check comes first, so a failed send is never recorded.
        return dto("sent${sent.size}", 100L + sent.size, "usr_me", request.body.orEmpty(), chatId)
    }

    override fun sendSecretMessage(chatId: String, request: SecretMessageRequest): ChatMessageDto = error("not used")

    override fun editMessage(chatId: String, messageId: String, body: String, validateAccessToken: ((String?) -> Unit)?): ChatMessageDto {
        failure?.let { throw it }
        edits += body
        // Returned at editVersion 2 and sequence 1, and the repository test expects this to come
        // back as Edited.
        return dto(messageId, 1, "usr_me", body, chatId, editVersion = 2)
    }

    override fun deleteMessage(chatId: String, messageId: String): ChatMessageDto = error("not used")

    override fun markRead(chatId: String, sequence: Long, validateAccessToken: ((String?) -> Unit)?) =
        ReceiptSummary(chatId, "usr_me", sequence, sequence, "")

    override fun markDelivered(chatId: String, sequence: Long, validateAccessToken: ((String?) -> Unit)?) =
        ReceiptSummary(chatId, "usr_me", sequence, 0, "")

    // An unset summary throws, so a test that loads a thread must store one first.
    override fun receiptSummary(chatId: String, validateAccessToken: ((String?) -> Unit)?): ConversationReceiptSummary =
        summaries[chatId] ?: error("no summary")
}
