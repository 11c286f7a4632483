/*
 * Drives the thread screen as the signed-in account while a peer, and in one test a third account,
 * act directly against TestGateway over HTTP. It covers opening a thread with receipts and the
 * unread divider, paging to older messages, sending, replying, forwarding, editing, deleting,
 * copying, searching, read ticks and realtime updates with reconnection. Tests seed messages
 * before openThread signs in, and afterwards check server state through messages and receiptOf,
 * which read as the peer unless told otherwise. UI checks poll with waitFor; log checks compare
 * counts or positions in the shared gateway log.
 */
package net.dalritec.android

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs T1-T11: the thread screen as a user drives it, with the other participant driven over HTTP. */
@RunWith(RobolectricTestRunner::class)
class ThreadJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    private val me by lazy { TestGateway.createAccount("Me") }
    private val peer by lazy { TestGateway.createAccount("Peer") }

    private fun log() = TestGateway.server.log()

    /**
     * A direct chat between the peer and the signed-in account.
     */
    private fun directChat(): String = TestGateway.directChat(peer, me)

    /**
     * The peer creates the group with the given members under a nanoTime-based id, so the peer is
     * a member as well and may later remove others, as t1 does.
     */
    private fun group(vararg members: Account): String {
        val id = "grp_t${System.nanoTime()}"
        val ids = members.joinToString(",") { "\"${it.userId}\"" }
        TestGateway.call("POST", "/v1/chats/groups", """{"chat_id":"$id","name":"Team","member_user_ids":[$ids]}""", peer.accessToken)
        return id
    }

    /**
     * Each call gets its own nanoTime idempotency key, so the 101 posts of t2 each become a
     * separate message.
     */
    private fun post(from: Account, chatId: String, body: String): String =
        TestGateway.call("POST", "/v1/chats/$chatId/messages", """{"body":"$body","idempotency_key":"k${System.nanoTime()}"}""", from.accessToken)["message_id"]!!.jsonPrimitive.content

    /**
     * limit=200 covers every message a test here creates, at most 102. The viewer is the peer by
     * default.
     */
    private fun messages(chatId: String, viewer: Account = peer): List<JsonObject> =
        TestGateway.call("GET", "/v1/chats/$chatId/messages?limit=200", token = viewer.accessToken)["messages"]!!.jsonArray.map { it.jsonObject }

    /**
     * first() throws if the summary has no entry for the user.
     */
    private fun receiptOf(chatId: String, user: Account, viewer: Account = peer): JsonObject =
        TestGateway.call("GET", "/v1/receipts/chats/$chatId/summary", token = viewer.accessToken)["participants"]!!.jsonArray
            .map { it.jsonObject }.first { it["user_id"]!!.jsonPrimitive.content == user.userId }


    /**
     * The receipt's state is read from its content description on the unmerged node; single()
     * requires exactly one description.
     */
    private fun receiptLabel(messageId: String) =
        compose.onNodeWithTag("message-receipt-$messageId", useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsProperties.ContentDescription].single()

    /**
     * The top edge in root coordinates; a smaller value means the node is higher on screen.
     */
    private fun top(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    private fun socketsOpened() = log().count { it.startsWith("realtime socket opened for ${me.userId}") }

    /** Signs in as [me] and opens [chatId] from the conversation list. */
    private fun openThread(chatId: String, waitForSocket: Boolean = false) {
        compose.waitForText("Вход")
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversation-row-$chatId") }
        // When realtime matters, waits for a socket before opening the chat, so later posts arrive
        // live instead of through a reload.
        if (waitForSocket) compose.waitFor { socketsOpened() > 0 }
        compose.onNodeWithTag("conversation-row-$chatId").performClick()
        compose.waitFor { compose.hasTag("thread-screen") && !compose.hasTag("thread-loading") }
    }

    /**
     * Tapping a message opens its action menu, which the message-action tests use.
     */
    private fun select(messageId: String) {
        compose.waitFor { compose.hasTag("message-$messageId") }
        compose.onNodeWithTag("message-$messageId").performClick()
        compose.waitFor { compose.hasTag("message-action-menu") }
    }

    private fun type(text: String) = compose.onNodeWithTag("composer-input").performTextInput(text)

    /** Sends and waits until the composer was emptied, which happens once the gateway took it. */
    private fun send() {
        compose.onNodeWithTag("composer-send").performClick()
        // The send button disappears once the composer is empty, which happens only after the
        // gateway accepted the message.
        compose.waitFor { !compose.hasTag("composer-send") }
    }

    @Test
    fun t1OpenShowsMessagesReceiptsDividersThenTheCachedStateFirst() {
        // With only the signed-in account as member, the group holds two people: the peer and the
        // signed-in account.
        val chat = group(me)
        val mine = post(me, chat, "my earlier note")
        val firstUnread = post(peer, chat, "first unread")
        post(peer, chat, "second unread")
        openThread(chat)
        compose.waitForText("second unread")
        // The newest message is at the bottom; scrolled up: the day, my message, then the divider.
        compose.onNodeWithTag("thread-messages").performScrollToIndex(0)
        assertTrue(compose.hasText("Сегодня") && compose.hasText("my earlier note"))
        // The summary says the peer read up to its own messages, so my message shows Read.
        assertTrue(log().any { it.startsWith("GET /v1/receipts/chats/$chat/summary -> 200") })
        // The signed-in account's own message shows as read, because the peer has read up to its
        // own later messages.
        assertEquals("Прочитано", receiptLabel(mine))
        compose.onNodeWithTag("thread-messages").performScrollToKey("new-messages")
        assertTrue(compose.hasText("Новые сообщения"))
        // The divider's top must lie above the first unread message's top.
        assertTrue("the divider stands above the first unread", top("timeline-new-messages") < top("message-$firstUnread"))

        // Back to the list; once it reloaded, the peer takes me out of the group, so a new load fails.
        fun listLoads() = log().count { it.startsWith("GET /v1/chats?") || it.startsWith("GET /v1/chats ->") }
        val loadsBefore = listLoads()
        compose.onNodeWithTag("thread-back").performClick()
        // Waits for the list to reload before the removal, so the row is still present to tap.
        compose.waitFor { listLoads() > loadsBefore && compose.hasTag("conversation-row-$chat") }
        TestGateway.call("DELETE", "/v1/chats/groups/$chat/members/${me.userId}", token = peer.accessToken)
        compose.onNodeWithTag("conversation-row-$chat").performClick()
        // After the removal, the thread shows an error but keeps the cached messages on screen.
        compose.waitFor { compose.hasTag("thread-error") }
        assertTrue(compose.hasText("You are not allowed to do that."))
        assertTrue(compose.hasText("second unread"))
    }

    @Test
    fun t2LoadOlderAsksForTheMessagesBeforeTheOldestShown() {
        val chat = directChat()
        // 101 messages with a first page of 100 leave sequence 2 as the oldest message shown, so
        // "load older" asks for before_sequence=2 and gets only message 1.
        repeat(101) { post(peer, chat, "page ${it + 1}") }
        openThread(chat)
        compose.waitForText("page 101")
        compose.onNodeWithTag("thread-messages").performScrollToKey("thread-load-older")
        compose.onNodeWithTag("thread-load-older").performClick()
        compose.waitFor { log().any { it.startsWith("GET /v1/chats/$chat/messages?limit=100&before_sequence=2 -> 200") } }
        // With nothing older left, neither the button nor the loading row remains.
        compose.waitFor { !compose.hasTag("thread-load-older") && !compose.hasTag("thread-loading-older") }
        // The chat's first message, sequence 1, is used as the list key to scroll to.
        compose.onNodeWithTag("thread-messages").performScrollToKey(messages(chat).first()["message_id"]!!.jsonPrimitive.content)
        compose.waitForText("page 1")
    }

    @Test
    fun t3SendATextButNotNothing() {
        val chat = directChat()
        post(peer, chat, "hi there")
        openThread(chat)
        type("   ")
        // Text of spaces only counts as empty.
        assertFalse("nothing to send offers no send button", compose.hasTag("composer-send"))
        compose.onNodeWithTag("composer-input").performTextClearance()
        type("Hello, peer")
        send()
        assertTrue(compose.hasText("Hello, peer"))
        assertEquals("Hello, peer", messages(chat).last()["body"]!!.jsonPrimitive.content)
    }

    @Test
    fun t4ReplyToAMessage() {
        val chat = directChat()
        val question = post(peer, chat, "question?")
        openThread(chat)
        select(question)
        compose.onNodeWithTag("message-action-reply").performClick()
        compose.waitFor { compose.hasTag("composer-reply-preview") }
        type("the answer")
        send()
        assertTrue(compose.hasText("the answer"))
        val reply = messages(chat).last()
        assertEquals(question, reply["reply_to"]!!.jsonObject["message_id"]!!.jsonPrimitive.content)
        assertFalse(compose.hasTag("composer-reply-preview"))
    }

    @Test
    fun t5ForwardAMessage() {
        val chat = directChat()
        val original = post(me, chat, "worth sharing")
        openThread(chat)
        select(original)
        compose.onNodeWithTag("message-action-forward").performClick()
        compose.waitFor { compose.hasTag("composer-forward-preview") }
        // A forward is sent with nothing typed in the composer.
        send()
        val forwarded = messages(chat).last()
        assertEquals(original, forwarded["forwarded_from"]!!.jsonObject["message_id"]!!.jsonPrimitive.content)
        assertTrue(compose.hasTag("message-${forwarded["message_id"]!!.jsonPrimitive.content}") && !compose.hasTag("composer-forward-preview"))
    }

    @Test
    fun t6EditOwnMessageButNotToEmpty() {
        val chat = directChat()
        val typo = post(me, chat, "helo")
        openThread(chat)
        select(typo)
        compose.onNodeWithTag("message-action-edit").performClick()
        compose.onNodeWithTag("composer-input").performTextClearance()
        // Clearing the text during an edit also hides the send button.
        assertFalse("an empty edit offers no send button", compose.hasTag("composer-send"))
        type("hello")
        send()
        assertTrue(compose.hasText("hello") && !compose.hasText("helo"))
        val edited = messages(chat).single()
        assertEquals("hello", edited["body"]!!.jsonPrimitive.content)
        // One edit raises edit_version from 1 to 2.
        assertEquals(2L, edited["edit_version"]!!.jsonPrimitive.long)
    }

    @Test
    fun t7DeleteOwnMessageShowsItAsDeleted() {
        val chat = directChat()
        val doomed = post(me, chat, "regrettable")
        openThread(chat)
        select(doomed)
        compose.onNodeWithTag("message-action-delete").performClick()
        compose.waitForText("Message deleted")
        assertFalse(compose.hasText("regrettable"))
        // The gateway keeps the message and marks it with deleted_at, while the thread shows a
        // placeholder instead of the text.
        assertNotNull(messages(chat).single()["deleted_at"]?.jsonPrimitive?.content)
    }

    @Test
    fun t8CopyMessageTextToTheClipboard() {
        val chat = directChat()
        val message = post(peer, chat, "  copy this text ")
        openThread(chat)
        select(message)
        compose.onNodeWithTag("message-action-copy").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        // The copy is trimmed: "  copy this text " becomes "copy this text", then a toast confirms
        // and the menu closes.
        assertEquals("copy this text", clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Сообщение скопировано", ShadowToast.getTextOfLatestToast())
        compose.waitFor { !compose.hasTag("message-action-menu") }
    }

    @Test
    fun t9SearchTheLoadedThread() {
        val chat = directChat()
        val needle = post(peer, chat, "the Needle is here")
        // Thirty later messages push the needle off the first screen, which the next lines check.
        repeat(30) { post(peer, chat, "filler ${it + 1}") }
        openThread(chat)
        compose.waitForText("filler 30")
        assertFalse(compose.hasTag("message-$needle"))
        compose.onNodeWithTag("thread-search").performClick()
        // A lower-case query finds "Needle", so matching here ignores case.
        compose.onNodeWithTag("thread-search-input").performTextInput("needle")
        compose.onNodeWithTag("thread-search-find").performClick()
        compose.waitFor { compose.hasTag("message-$needle") }
        compose.onNodeWithTag("message-$needle").assertIsDisplayed()
        assertFalse(compose.hasTag("thread-search-no-matches"))

        compose.onNodeWithTag("thread-search-input").performTextClearance()
        compose.onNodeWithTag("thread-search-input").performTextInput("haystack")
        compose.onNodeWithTag("thread-search-find").performClick()
        // A query with no match in the loaded messages shows this notice.
        compose.waitForText("В загруженных сообщениях ничего не найдено.")
    }

    @Test
    fun t10VisibleMessagesAreMarkedAndTicksShowReadOnlyWhenAllOthersRead() {
        val third = TestGateway.createAccount("Third")
        // The read tick must wait for two other members, the peer and Third.
        val chat = group(me, third)
        post(peer, chat, "please read")
        openThread(chat, waitForSocket = true)
        compose.waitFor { receiptOf(chat, me)["read_seq"]!!.jsonPrimitive.long == 1L }
        assertEquals(1L, receiptOf(chat, me)["delivered_seq"]!!.jsonPrimitive.long)
        val delivered = log().indexOfFirst { it.startsWith("POST /v1/receipts/chats/$chat/delivered") }
        val read = log().indexOfFirst { it.startsWith("POST /v1/receipts/chats/$chat/read") }
        // Delivered must be posted before read, and both must be present.
        assertTrue("delivered is marked before read", delivered in 0 until read)
        assertTrue(compose.hasText("please read"))

        type("did you both see this?")
        send()
        val mine = messages(chat).last()["message_id"]!!.jsonPrimitive.content
        compose.waitFor { compose.hasTag("message-receipt-$mine") }
        // The signed-in account's message, sequence 2, shows as sent while no one else has read
        // it.
        assertEquals("Отправлено", receiptLabel(mine))
        TestGateway.call("POST", "/v1/receipts/chats/$chat/read", """{"sequence":2}""", peer.accessToken)
        // Nothing is expected to change here, so waitFor cannot be used; the pause and idling give
        // any realtime update time to arrive before the label is checked.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
        assertEquals("one of two still has not read", "Отправлено", receiptLabel(mine))
        TestGateway.call("POST", "/v1/receipts/chats/$chat/read", """{"sequence":2}""", third.accessToken)
        // Once the last other member has read it, the label turns to read.
        compose.waitFor { receiptLabel(mine) == "Прочитано" }
    }

    @Test
    fun t11RealtimeUpdatesTheThreadAndTheListAndReconnects() {
        val chat = directChat()
        post(peer, chat, "before")
        openThread(chat, waitForSocket = true)
        val live = post(peer, chat, "live hello")
        compose.waitForText("live hello")
        TestGateway.call("PATCH", "/v1/chats/$chat/messages/$live", """{"body":"live hello, edited"}""", peer.accessToken)
        compose.waitForText("live hello, edited")
        TestGateway.call("DELETE", "/v1/chats/$chat/messages/$live", token = peer.accessToken)
        compose.waitForText("Message deleted")

        // The server drops the socket: the client comes back after its first backoff step and
        // reloads what it missed meanwhile.
        val opened = socketsOpened()
        // All sockets close, and a message is posted while the client is away; the client must
        // reconnect within 5000 ms and load the missed message.
        TestGateway.server.realtime.closeAll()
        post(peer, chat, "sent while away")
        compose.waitFor(5_000) { socketsOpened() > opened }
        compose.waitForText("sent while away")
        post(peer, chat, "after reconnect")
        compose.waitForText("after reconnect")

        // On the list, a new message from the peer shows up as unread.
        compose.onNodeWithTag("thread-back").performClick()
        compose.waitFor { compose.hasTag("conversation-row-$chat") }
        post(peer, chat, "for the list")
        // On the list, one new message from the peer shows as one unread.
        compose.waitForText("Непрочитанных: 1")
    }
}
