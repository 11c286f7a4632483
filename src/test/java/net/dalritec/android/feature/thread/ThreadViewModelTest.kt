/*
 * Drives ThreadViewModel through its public calls and checks uiState after each one: first drafts
 * kept per chat id and conversation kind, with edit, send and clear, then realtime events. The
 * model runs over a real ThreadRepository on FakeThreadGateway, whose sent list shows what reached
 * the gateway, and over a MediaRepository whose gateway throws on any call. Realtime events are
 * built from JSON strings through normalizeRealtimeEvent, in the form the app receives them.
 */
package net.dalritec.android.feature.thread

import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import net.dalritec.android.feature.media.MediaGateway
import net.dalritec.android.feature.media.MediaRepository
import net.dalritec.android.feature.thread.ThreadConversationKind.Direct
import net.dalritec.android.feature.thread.ThreadConversationKind.Secret
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: a plain-JVM Dispatchers.setMain would leave android.os.Build unusable for later tests. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ThreadViewModelTest {
    /**
     * An unconfined dispatcher runs launched coroutines at once on the calling thread, so each
     * model call has finished updating uiState before the next assertion; it serves both as Main
     * and as the model's own dispatcher.
     */
    private val dispatcher = UnconfinedTestDispatcher()
    private val gateway = FakeThreadGateway()
    private lateinit var model: ThreadViewModel
    /**
     * The value is read afresh on each access, so a value kept in a local, such as before, stays a
     * snapshot to compare against.
     */
    private val state get() = model.uiState.value

    @Before
    fun setUp() {
        Dispatchers.setMain(dispatcher)
        // A dynamic proxy whose every method throws, so any media call made during these tests
        // fails the test.
        val noMedia = Proxy.newProxyInstance(MediaGateway::class.java.classLoader, arrayOf(MediaGateway::class.java)) { _, _, _ -> error("no media") } as MediaGateway
        // The repository and the model are both given "usr_me" as the current user, which the
        // own-message, delete and receipt checks depend on.
        model = ThreadViewModel(ThreadRepository(gateway, { "usr_me" }), { "usr_me" }, MediaRepository(noMedia), dispatcher)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun draftIsKeptPerChat() {
        model.open("chat_a", Direct, "A", "")
        model.updateComposerText("for A")
        model.open("chat_b", Direct, "B", "")
        assertEquals("", state.composerText)
        model.updateComposerText("for B")
        model.open("chat_a", Direct, "A", "")
        assertEquals("for A", state.composerText)
        // The draft is keyed by kind as well as id, so Secret and Direct with the same id do not
        // share text.
        model.open("chat_a", Secret, "A", "")
        assertEquals("a secret chat with the same id has its own draft", "", state.composerText)

        // An edit takes over the composer; cancelling it takes its text out again.
        model.open("chat_b", Direct, "B", "")
        assertEquals("for B", state.composerText)
        // Editing replaces the composer text with the message body and records the message id.
        model.startEdit(dto("m1", 1, "usr_me", "old words", "chat_b").toThreadMessage("usr_me", Direct, emptyList()))
        assertEquals("old words" to "m1", state.composerText to state.editingMessageId)
        // Cancelling clears both text and edit id; the earlier "for B" draft is not brought back.
        model.cancelDraft()
        assertEquals("" to null, state.composerText to state.editingMessageId)

        // Nothing to send: the error shows and nothing reaches the gateway.
        model.updateComposerText("   ")
        model.send()
        assertEquals("Check the message and try again.", state.errorMessage)
        assertTrue(gateway.sent.isEmpty())
        model.updateComposerText("hello")
        // A successful send clears the composer and the message shows in the thread.
        model.send()
        assertEquals("hello", gateway.sent.single().body)
        assertEquals("", state.composerText)
        assertEquals(listOf("hello"), state.messages.map { it.body })

        model.open("chat_a", Direct, "A", "")
        model.clear()
        model.open("chat_a", Direct, "A", "")
        assertEquals("clear forgets every draft", "", state.composerText)
    }

    /**
     * The !! makes any JSON that the normalizer rejects fail the test at once.
     */
    private fun event(json: String) = normalizeRealtimeEvent(json)!!

    private fun created(chatId: String, id: String, sequence: Long, sender: String) =
        event("""{"type":"message.created","chat_id":"$chatId","message_id":"$id","sequence":$sequence,"sender_user_id":"$sender","body":"b$id","edit_version":1,"created_at":"2024-05-01T10:00:00Z"}""")

    /**
     * Delivered and read are set to the same sequence.
     */
    private fun read(chatId: String, user: String, sequence: Long) =
        event("""{"type":"receipt.updated","chat_id":"$chatId","receipt_user_id":"$user","delivered_seq":$sequence,"read_seq":$sequence}""")

    private fun closed(chatId: String) =
        event("""{"type":"conversation.closed","chat_id":"$chatId","conversation_type":"group","lifecycle_state":"closed","actor_user_id":"u","occurred_at":"t"}""")

    @Test
    fun realtimeEventsChangeOnlyTheOpenChat() {
        // chat_a holds one message of our own; going by the pairs given, the peer has reached
        // sequence 0, so that message shows as Sent.
        gateway.pages["chat_a"] = listOf(dto("m1", 1, "usr_me", chatId = "chat_a"))
        gateway.summaries["chat_a"] = summary("chat_a", "usr_me", "usr_me" to 1, "usr_peer" to 0)
        model.open("chat_a", Direct, "A", "")
        assertEquals(ThreadReceiptVisualStatus.Sent, state.messages.single().receiptStatus)

        // All three chat_b events must leave the whole state equal to this snapshot.
        val before = state
        model.applyRealtimeEvent(created("chat_b", "m9", 9, "usr_peer"))
        model.applyRealtimeEvent(read("chat_b", "usr_peer", 9))
        model.applyRealtimeEvent(closed("chat_b"))
        assertEquals("events for another chat change nothing", before, state)

        model.applyRealtimeEvent(created("chat_a", "m2", 2, "usr_peer"))
        model.applyRealtimeEvent(created("chat_a", "m3", 3, "usr_me"))
        assertEquals(listOf("m1", "m2", "m3"), state.messages.map { it.id })
        // A message from the peer is neither own nor deletable; one of our own is both.
        assertFalse(state.messages[1].isOwn || state.messages[1].canDelete)
        assertTrue(state.messages[2].isOwn && state.messages[2].canDelete)

        // The peer's read at 1 marks m1 Read, and the later read at 0 leaves it Read; the peer's
        // m2 has no status, and our m3, not yet read, stays Sent.
        model.applyRealtimeEvent(read("chat_a", "usr_peer", 1))
        model.applyRealtimeEvent(read("chat_a", "usr_peer", 0))
        assertEquals(
            "receipts never move back",
            listOf(ThreadReceiptVisualStatus.Read, null, ThreadReceiptVisualStatus.Sent),
            state.messages.map { it.receiptStatus },
        )
        // Closing the open chat sets lifecycleState without raising an error.
        model.applyRealtimeEvent(closed("chat_a"))
        assertEquals("closed", state.lifecycleState)
        assertNull(state.errorMessage)
    }
}
