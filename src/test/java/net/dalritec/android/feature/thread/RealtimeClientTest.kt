/*
 * Covers three parts of the realtime client. It checks the socket URL built from the gateway base
 * URL, how a raw JSON frame becomes a ThreadRealtimeEvent or is dropped, and how RealtimeClient
 * connects, backs off and disconnects. The last test runs on the coroutine test scheduler with
 * backgroundScope, so reconnect delays are virtual time, moved with advanceTimeBy and runCurrent.
 * FakeSockets stands in for the socket layer by keeping each listener, and the test plays the
 * server through those listeners.
 */
package net.dalritec.android.feature.thread

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class RealtimeClientTest {
    @Test
    fun realtimeUrlIsTheGatewayHostOverTlsOrLoopback() {
        // Spaces are trimmed and the path, query and fragment discarded. https becomes wss, and
        // the fixed realtime path is appended.
        assertEquals("wss://gateway.example/v1/realtime/ws", resolveRealtimeUrl(" https://gateway.example/api/?x=1#f "))
        // An explicit port is kept.
        assertEquals("wss://gateway.example:8443/v1/realtime/ws", resolveRealtimeUrl("wss://gateway.example:8443"))
        // Plain http or ws is accepted only for loopback hosts, here localhost and 127.0.0.1.
        assertEquals("ws://localhost:8080/v1/realtime/ws", resolveRealtimeUrl("http://localhost:8080/base"))
        assertEquals("ws://127.0.0.1/v1/realtime/ws", resolveRealtimeUrl("ws://127.0.0.1"))
        assertNull("plain http off the device", resolveRealtimeUrl("http://gateway.example"))
        // A URL carrying user info is refused.
        assertNull("credentials in the URL", resolveRealtimeUrl("https://user:pw@gateway.example"))
        assertNull(resolveRealtimeUrl("ftp://gateway.example"))
        assertNull(resolveRealtimeUrl("not a url"))
    }

    @Test
    fun eventsAreNormalisedAndMalformedOnesDropped() {
        // String fields are trimmed and unknown keys ignored, and updatedAt falls back to
        // created_at when updated_at is absent.
        val created = normalizeRealtimeEvent(
            """{"type":" message.created ","chat_id":" c1 ","message_id":" m1 ","sequence":42,"sender_user_id":"usr_a","body":"hi","edit_version":1,"created_at":"2024-01-01T10:00:00Z","conversation_type":"direct","extra":true}""",
        )!!
        assertEquals("message.created" to "c1", created.type to created.chatId)
        val message = created.message!!
        assertEquals(listOf("m1", "hi", "2024-01-01T10:00:00Z"), listOf(message.id, message.body, message.updatedAt))
        assertEquals(ThreadMessageLifecycle.Active, message.lifecycle)

        // deleted_at marks the message Deleted and empties its body, and the display text is a
        // fixed placeholder. The supplied updated_at is not used, so updatedAt comes out equal to
        // created_at.
        val deleted = normalizeRealtimeEvent(
            """{"type":"message.deleted","chat_id":"c1","message_id":"m1","sequence":42,"sender_user_id":"usr_a","body":"gone","created_at":"2024-01-01T10:00:00Z","updated_at":"0001-01-01T00:00:00Z","deleted_at":"2024-01-01T10:05:00Z"}""",
        )!!.message!!
        assertEquals(ThreadMessageLifecycle.Deleted, deleted.lifecycle)
        assertEquals(listOf("", "Message deleted", "2024-01-01T10:00:00Z"), listOf(deleted.body, deleted.displayBody, deleted.updatedAt))

        // A negative delivered_seq is clamped to 0, and the user id is trimmed.
        val receipt = normalizeRealtimeEvent("""{"type":"receipt.updated","chat_id":"c1","receipt_user_id":" usr_b ","delivered_seq":-2,"read_seq":41}""")!!
        assertEquals(Triple("usr_b", 0L, 41L), Triple(receipt.receiptUserId, receipt.deliveredSeq, receipt.readSeq))
        val closed = normalizeRealtimeEvent(
            """{"type":"conversation.closed","chat_id":"g1","conversation_type":"group","lifecycle_state":"closed","actor_user_id":"usr_a","occurred_at":"t"}""",
        )!!
        assertEquals("closed", closed.lifecycleState)

        // Each frame is dropped. In order: not JSON, no type, a blank chat id, a missing message
        // id, sequence 0, a blank sender, a receipt without read_seq, an unknown type, a closed
        // event whose state is not closed, and a removed event for a direct conversation.
        listOf(
            "not json",
            """{"chat_id":"c1"}""",
            """{"type":"message.created","chat_id":" ","message_id":"m1","sequence":1,"sender_user_id":"u"}""",
            """{"type":"message.created","chat_id":"c1","sequence":1,"sender_user_id":"u"}""",
            """{"type":"message.created","chat_id":"c1","message_id":"m1","sequence":0,"sender_user_id":"u"}""",
            """{"type":"message.updated","chat_id":"c1","message_id":"m1","sequence":1,"sender_user_id":" "}""",
            """{"type":"receipt.updated","chat_id":"c1","receipt_user_id":"u","delivered_seq":1}""",
            """{"type":"typing","chat_id":"c1"}""",
            """{"type":"conversation.closed","chat_id":"g1","conversation_type":"group","lifecycle_state":"removed","actor_user_id":"u","occurred_at":"t"}""",
            """{"type":"conversation.removed","chat_id":"d1","conversation_type":"direct","lifecycle_state":"removed","actor_user_id":"u","occurred_at":"t"}""",
        ).forEach { assertNull(it, normalizeRealtimeEvent(it)) }
    }

    private class FakeSockets : RealtimeSocketFactory {
        val listeners = mutableListOf<RealtimeSocketListener>()
        val opened = mutableListOf<Pair<String, String>>()
        /**
         * Counts close calls across every socket handed out, since each returned socket shares
         * this counter.
         */
        var closed = 0

        override fun open(url: String, accessToken: String, listener: RealtimeSocketListener): RealtimeSocket {
            opened += url to accessToken
            listeners += listener
            return object : RealtimeSocket {
                override fun close() {
                    closed++
                }
            }
        }
    }

    @Test
    fun reconnectsWithDoublingBackoffAndIgnoresStaleSockets() = runTest {
        // Three dot-separated parts whose middle is an unpadded Base64url JSON payload with sub
        // and sid; the client passes it to open unchanged.
        val token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"usr_me","sid":"s1"}""".toByteArray()) + ".s"
        val sockets = FakeSockets()
        val events = mutableListOf<ThreadRealtimeEvent>()
        var reconnects = 0
        val client = RealtimeClient(
            gatewayBaseUrl = "https://gateway.example",
            accessToken = { token },
            socketFactory = sockets,
            coroutineScope = backgroundScope,
            onEvent = { events += it },
            onReconnect = { reconnects++ },
        )
        // The first socket is opened at once, without advancing the scheduler.
        client.connect()
        assertEquals(listOf("wss://gateway.example/v1/realtime/ws" to token), sockets.opened)
        val first = sockets.listeners.single()
        first.onOpen()
        // The typing frame fails normalisation and never reaches onEvent.
        first.onMessage("""{"type":"typing","chat_id":"c1"}""")
        first.onMessage("""{"type":"receipt.updated","chat_id":"c1","receipt_user_id":"u","delivered_seq":1,"read_seq":1}""")
        assertEquals(listOf("receipt.updated"), events.map { it.type })
        // The first open does not count as a reconnect.
        assertEquals(0, reconnects)

        // Each failure waits twice as long as the one before, up to ten seconds.
        for ((attempt, wait) in listOf(1_000L, 2_000L, 4_000L, 8_000L, 10_000L, 10_000L).withIndex()) {
            sockets.listeners.last().onFailure(IOException("lost"))
            advanceTimeBy(wait - 1)
            runCurrent()
            assertEquals("attempt ${attempt + 1} waits $wait ms", attempt + 1, sockets.opened.size)
            advanceTimeBy(1)
            runCurrent()
            assertEquals(attempt + 2, sockets.opened.size)
        }
        sockets.listeners.last().onOpen()
        // The open after six failed attempts raises onReconnect just once.
        assertEquals(1, reconnects)
        // A socket that was replaced no longer delivers anything.
        first.onMessage("""{"type":"receipt.updated","chat_id":"c1","receipt_user_id":"u","delivered_seq":2,"read_seq":2}""")
        assertEquals(1, events.size)

        // A successful open starts the backoff over.
        sockets.listeners.last().onClosed()
        // onClosed schedules a reconnect just as a failure does, and the wait is back to 1_000 ms,
        // which makes the eighth socket.
        advanceTimeBy(1_000)
        runCurrent()
        assertEquals(8, sockets.opened.size)

        // After disconnect nothing reconnects.
        client.disconnect()
        // Only the current socket was closed through close(); none of the seven earlier sockets
        // were closed by the client.
        assertEquals(1, sockets.closed)
        sockets.listeners.last().onFailure(IOException("lost"))
        advanceTimeBy(60_000)
        runCurrent()
        // Still eight sockets after a minute of virtual time.
        assertEquals(8, sockets.opened.size)
    }
}
