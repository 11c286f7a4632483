/*
 * Tests ThreadRepository against FakeThreadGateway and a ThreadStateCache on a fresh temporary
 * directory, with the current user fixed to usr_me. Each test checks both what reaches the gateway
 * and what comes back. It covers input checks that fail with ConversationError.Validation before
 * any call, and how gateway errors map to conversation errors. It also covers how a receipt
 * summary becomes per-message ticks, and which loaded pages are written to the cache and its
 * preview.
 */
package net.dalritec.android.feature.thread

import java.io.IOException
import java.nio.file.Files
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.model.ChatAttachmentDto
import net.dalritec.android.core.model.MessageReferencePreviewDto
import net.dalritec.android.core.model.SendChatMessageRequest
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.feature.conversations.ConversationError
import net.dalritec.android.feature.thread.ThreadConversationKind.Direct
import net.dalritec.android.feature.thread.ThreadConversationKind.Group
import net.dalritec.android.feature.thread.ThreadConversationKind.Secret
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadRepositoryTest {
    private val gateway = FakeThreadGateway()
    private val cache = ThreadStateCache(LocalBinaryCache(Files.createTempDirectory("threads").toFile()))
    /**
     * The lambda supplies the current account id, which decides which messages are own and keys
     * the cache entries.
     */
    private val repository = ThreadRepository(gateway, { "usr_me" }, threadStateCache = cache)
    /**
     * The one result every rejected input is expected to produce.
     */
    private val invalid = ThreadActionResult.Failed(ConversationError.Validation)

    @Test
    fun sendNeedsContentAndNeverSendsPlaintextToSecretChats() {
        // Refused before any call: blank text, a secret chat, a slash in the chat id and a space
        // in the reply id.
        assertEquals("nothing to send", invalid, repository.sendText("chat_1", Direct, "  \n ", "key1"))
        assertEquals("secret chat", invalid, repository.sendText("chat_1", Secret, "hello", "key1"))
        assertEquals("bad chat id", invalid, repository.sendText("chat/1", Direct, "hello", "key1"))
        assertEquals("bad reply id", invalid, repository.sendText("chat_1", Direct, "hello", "key1", replyToMessageId = "m 1"))
        assertTrue(gateway.sent.isEmpty())

        // A forward alone is enough; the blank body is left out and the ids are trimmed.
        val forwarded = repository.sendText(" chat_1 ", Direct, "  ", "key2", forwardFrom = ThreadForwardReference(" chat_2 ", " m1 "))
        // Body, attachments and reply are null, the key is kept, and the forwarded chat and
        // message ids come last, trimmed.
        assertEquals(SendChatMessageRequest(null, "key2", null, null, "chat_2", "m1"), gateway.sent.last())
        // The fake reply's sender is usr_me, the current user, so the message is own.
        assertTrue((forwarded as ThreadActionResult.Sent).message.isOwn)
        repository.sendText("chat_1", Direct, "  hi  ", "key3", replyToMessageId = " m7 ", attachments = listOf(ChatAttachmentDto(" a1 ", " Image ")))
        // The body is trimmed to hi, the attachment id is trimmed, the kind is lower-cased and the
        // reply id is trimmed.
        assertEquals(SendChatMessageRequest("hi", "key3", listOf(ChatAttachmentDto("a1", "image")), "m7"), gateway.sent.last())
    }

    @Test
    fun editNeedsABodyAndGatewayErrorsMapToConversationErrors() {
        assertEquals("empty edit", invalid, repository.editMessage("chat_1", "m1", "   "))
        assertTrue(gateway.edits.isEmpty())
        // The gateway receives the trimmed body, and the echoed editVersion 2 yields the Edited
        // lifecycle.
        val updated = repository.editMessage("chat_1", "m1", " fixed ") as ThreadActionResult.Updated
        assertEquals("fixed", gateway.edits.single())
        assertEquals(ThreadMessageLifecycle.Edited, updated.message.lifecycle)
        // Marking read at sequence 0 is a validation failure.
        assertEquals(invalid, repository.markRead("chat_1", 0))

        // Sets the failure, checks that send and edit map it to the same error, and returns that
        // error.
        fun failsWith(error: Throwable) = run {
            gateway.failure = error
            (repository.sendText("chat_1", Direct, "x", "k") as ThreadActionResult.Failed).error.also {
                assertEquals(it, (repository.editMessage("chat_1", "m1", "x") as ThreadActionResult.Failed).error)
            }
        }
        // Both 409 codes map to Conflict and 403 to Forbidden, while a 500 and an IOException both
        // end as RequestFailed.
        assertEquals(ConversationError.Conflict, failsWith(GatewayError(409, " Conversation_Closed ", "")))
        assertEquals(ConversationError.Conflict, failsWith(GatewayError(409, "conflict", "")))
        assertEquals(ConversationError.Forbidden, failsWith(GatewayError(403, "forbidden", "")))
        assertEquals(ConversationError.RequestFailed, failsWith(GatewayError(500, "internal_error", "")))
        assertEquals(ConversationError.RequestFailed, failsWith(IOException("offline")))
        assertEquals(
            "This chat is closed or the action conflicts with current state.",
            mapThreadError(GatewayError(409, "conversation_closed", "")).toThreadErrorMessage(),
        )
    }

    @Test
    fun receiptStatusIsReadOnlyWhenEveryOtherParticipantHasRead() {
        // The page is given out of order, and loadThread returns it sorted by sequence.
        gateway.pages["chat_1"] = listOf(
            dto("m3", 3, "usr_me"), dto("m1", 1, "usr_me"), dto("m2", 2, "usr_peer"),
            dto("m4", 4, "usr_me", body = "", deletedAt = "2024-05-01T11:00:00Z"),
        )
        // The current user's own entry is not counted. m1 at 1 is read by usr_a at 3 and usr_b at
        // 1, so it is Read. m3 needs both at 3 or more, and usr_b is at 1, so it is only Sent.
        gateway.summaries["chat_1"] = summary("chat_1", "usr_me", "usr_me" to 4, " usr_a " to 3, "usr_b" to 1)
        val thread = repository.loadThread("chat_1", Group)
        assertEquals(listOf(1L, 2L, 3L, 4L), thread.messages.map { it.sequence })
        val status = thread.messages.associate { it.id to it.receiptStatus }
        assertEquals(ThreadReceiptVisualStatus.Read, status["m1"])
        assertEquals("usr_b has only read 1", ThreadReceiptVisualStatus.Sent, status["m3"])
        assertNull("no ticks on others' messages", status["m2"])
        assertNull("no ticks on deleted messages", status["m4"])
        assertEquals("Message deleted", thread.messages.last().displayBody)

        // A summary for another account counts as none: own messages are only Sent.
        gateway.summaries["chat_1"] = summary("chat_1", "usr_other", "usr_a" to 9)
        // The actor is not the current user, so the first message, m1, drops to Sent.
        assertEquals(ThreadReceiptVisualStatus.Sent, repository.loadThread("chat_1", Group).messages.first().receiptStatus)
        // With nobody else in the chat there is nobody to read it.
        assertEquals(
            ThreadReceiptVisualStatus.Sent,
            resolveThreadReceiptStatus(ThreadReceiptMessage(1, "usr_me", false), "usr_me", listOf(ThreadReceiptParticipant("usr_me", 5, 5))),
        )
    }

    @Test
    fun threadCacheRoundTripKeepsOnlyTheNewestPage() {
        // A reply, a forward with a null preview, an attachment and an edit time make the cached
        // form carry every nested field.
        val reference = MessageReferencePreviewDto("chat_1", "direct", "m0", 1, "usr_peer", "quoted", false, "2024-05-01T09:00:00Z")
        gateway.pages["chat_1"] = listOf(
            dto("m2", 2, "usr_me").copy(replyTo = reference, attachments = listOf(ChatAttachmentDto("a1", "image")), editedAt = "2024-05-01T10:05:00Z"),
            dto("m3", 3, "usr_peer").copy(forwardedFrom = reference.copy(messageId = "m9", bodyPreview = null)),
            dto("m4", 4, "usr_peer", body = "", deletedAt = "2024-05-01T11:00:00Z"),
        )
        gateway.summaries["chat_1"] = summary("chat_1", "usr_me", "usr_peer" to 2)
        val loaded = repository.loadThread("chat_1", Direct)
        // The cached thread equals the loaded one field for field.
        assertEquals(loaded, repository.loadCachedThread("chat_1", Direct))
        assertNull("the kind is part of the key", repository.loadCachedThread("chat_1", Group))
        // Reading the cache directly under another user id finds nothing.
        assertNull("another account sees nothing", cache.read("chat_1", Direct, "usr_other"))

        // An older page never replaces the snapshot.
        repository.loadThread("chat_1", Direct, beforeSequence = 3)
        // That call loads only m2, yet the cached snapshot still holds m2 to m4.
        assertEquals(loaded, repository.loadCachedThread("chat_1", Direct))
        val preview = cache.readPreview("chat_1", Direct, "usr_me")!!
        // The preview follows the newest message, m4: deleted, with empty text and sequence 4.
        assertTrue(preview.deleted && preview.text.isEmpty() && preview.sequence == 4L)

        // Secret chats keep their state but never a preview.
        gateway.pages["chat_1"] = listOf(dto("m5", 5, "usr_peer"))
        // The same chat id under Secret is a separate cache entry, and its body is shown as a
        // fixed encrypted placeholder.
        val secret = repository.loadThread("chat_1", Secret)
        assertEquals(secret, repository.loadCachedThread("chat_1", Secret))
        assertEquals("Encrypted message", secret.messages.single().displayBody)
        assertNull(cache.readPreview("chat_1", Secret, "usr_me"))
    }
}
