/*
 * Robolectric Compose tests that drive the conversation list, the create screen and the manage
 * screen, then check the outcome through the test gateway's HTTP API and its request log. Each
 * test first seeds data straight through the gateway with `api`, `collective` or `addContact`. It
 * then signs in with `signInToList` and taps tagged controls. Finally it reads the gateway back
 * with `chats` and `chat`. `logMark` and `logSince` cut the shared request log at a point, so a
 * test can assert which requests the app made after an action, or that it made none. The three
 * accounts are created lazily, so only the ones a test touches ever exist on the gateway.
 */
package net.dalritec.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C1-C8: the conversation list, create and manage screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationJobsTest {
    /**
     * Not annotated as a rule itself; JUnit reaches it only through `rules` below, which wraps it.
     */
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * `by lazy` creates the account on first read. The `check(... isNotEmpty())` calls in the
     * tests exist to force that creation before the app signs in.
     */
    private val me by lazy { TestGateway.createAccount("Алиса") }
    private val bob by lazy { TestGateway.createAccount("Борис") }
    private val carol by lazy { TestGateway.createAccount("Вера") }

    /**
     * The app's generic failure message; the create test expects it for a peer value that is
     * neither an e-mail nor a user id.
     */
    private val failed = "Не удалось выполнить действие. Попробуйте снова."

    // ------------------------------------------------------------------ helpers

    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * `performTextInput` appends to the field, which is why tests call `performTextClearance`
     * before typing a second value.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)
    /**
     * Drops the first `mark` entries: with a mark of 10 and a log of 13 lines, only the last 3
     * requests are returned.
     */
    private fun logSince(mark: Int) = TestGateway.server.log().drop(mark)
    /**
     * A mark is just the log length at this moment; pass it to `logSince` later.
     */
    private fun logMark() = TestGateway.server.log().size

    /**
     * Sends the request with the account's access token and returns the parsed JSON object, which
     * callers read with `getValue`.
     */
    private fun api(account: Account, method: String, path: String, body: String? = null) =
        TestGateway.call(method, path, body, account.accessToken)

    /** The account's conversations as the gateway lists them. */
    private fun chats(account: Account = me): List<JsonObject> =
        api(account, "GET", "/v1/chats").getValue("conversations").jsonArray.map { it.jsonObject }

    /**
     * Returns null once the account no longer lists the id, which the remove tests use as proof of
     * deletion.
     */
    private fun chat(id: String, account: Account = me) = chats(account).firstOrNull { it.str("chat_id") == id }
    /**
     * Null when the key is absent; otherwise the primitive's content without JSON quotes.
     */
    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.content
    /**
     * Maps each member's user id to its role string; with a repeated user id the later entry's
     * role wins, as `associate` keeps the last pair.
     */
    private fun JsonObject.members() = getValue("memberships").jsonArray.associate {
        it.jsonObject.str("user_id") to it.jsonObject.str("role")
    }


    /**
     * Creates a group or channel owned by `owner` directly on the gateway. The id is the first
     * three letters of `type` plus a nanosecond stamp, for example "gro_t…" or "cha_t…", so
     * repeated calls in one test don't collide.
     */
    private fun collective(owner: Account, type: String, name: String, vararg others: Account): String {
        val id = "${type.take(3)}_t${System.nanoTime()}"
        // Only "group" takes this branch; any other type creates a channel, where the other
        // accounts become publishers rather than members.
        if (type == "group") {
            // Name and ids are spliced into the JSON unescaped, so callers pass values without
            // quotes or backslashes.
            api(owner, "POST", "/v1/chats/groups", """{"chat_id":"$id","name":"$name","description":"","member_user_ids":[${others.joinToString { "\"${it.userId}\"" }}]}""")
        } else {
            api(owner, "POST", "/v1/channels", """{"channel_id":"$id","name":"$name","description":"","publisher_user_ids":[${others.joinToString { "\"${it.userId}\"" }}]}""")
        }
        return id
    }

    private fun addContact(owner: Account, contact: Account) =
        api(owner, "POST", "/v1/contacts", """{"user_id":"${contact.userId}"}""")

    /**
     * Waits for the sign-in screen before touching `me`, so the account is created just before
     * signing in, and returns once the list is shown.
     */
    private fun signInToList() {
        compose.waitForText("Вход")
        check(me.userId.isNotEmpty())
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversation-list") }
    }

    /**
     * With a null mode the screen's default mode is kept; the group test relies on that default
     * producing a group. Otherwise the mode is chosen by tapping its visible label.
     */
    private fun openCreate(mode: String?) {
        compose.waitFor { compose.hasTag("open-create") }
        click("open-create")
        compose.waitFor { compose.hasTag("create-submit") }
        mode?.let { compose.onNodeWithText(it).performClick() }
    }

    /** Taps a control of the scrolling create screen, scrolling to it first as a user would. */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Whether the member list shows [name], scrolling through it. */
    private fun inRoster(name: String) = runCatching {
        // Scrolls the lazy member list, found as the scrollable node holding manage-member rows,
        // to the row containing the name. Any failure, such as the list not composed yet or the
        // name absent, is caught and returns false, so this can be polled inside `waitFor`.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasTestTag("manage-member")))
            .performScrollToNode(hasAnyDescendant(hasText(name)))
        // The unmerged tree is used because the name text sits in descendants of the row.
        compose.onNode(memberRow(name), useUnmergedTree = true).assertExists()
    }.isSuccess

    /**
     * A member row whose descendants include the given text.
     */
    private fun memberRow(name: String) = hasTestTag("manage-member") and hasAnyDescendant(hasText(name))

    /**
     * Waits until the row is scrolled into view, then clicks the remove control inside that row
     * only, so another member's button is never hit.
     */
    private fun removeFromRoster(name: String) {
        compose.waitFor { inRoster(name) }
        compose.onNode(hasTestTag("manage-remove-member") and hasAnyAncestor(memberRow(name)), useUnmergedTree = true).performClick()
    }

    /**
     * Opens the manage screen of one conversation from its control in the list.
     */
    private fun manage(id: String) {
        compose.waitFor { compose.hasTag("manage-conversation-$id") }
        click("manage-conversation-$id")
    }

    // ------------------------------------------------------------------ C1, C8

    @Test
    fun listShowsCachedListFirstThenGatewayListWithUnreadAvatarsAndRefresh() {
        // The avatar is uploaded before sign-in, so the first list load can request it.
        TestGateway.uploadAvatar(bob)
        val dm = TestGateway.directChat(bob, me)
        // Two messages with distinct idempotency keys count as two unread, hence "Непрочитанных:
        // 2" below.
        api(bob, "POST", "/v1/chats/$dm/messages", """{"body":"Привет","idempotency_key":"k1"}""")
        api(bob, "POST", "/v1/chats/$dm/messages", """{"body":"Ты здесь?","idempotency_key":"k2"}""")
        signInToList()

        compose.waitFor { compose.hasTag("conversation-row-$dm") && compose.hasText("Борис") }
        compose.onNodeWithTag("conversation-unread-$dm", useUnmergedTree = true).assertTextEquals("Непрочитанных: 2")
        // The peer's picture is fetched and replaces the initials.
        val initials = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) and hasAnyAncestor(hasTestTag("conversation-avatar-$dm"))
        // Done once the avatar request appears in the log and no text node, meaning the initials,
        // remains inside the avatar.
        compose.waitFor {
            compose.hasTag("conversation-avatar-$dm") &&
                TestGateway.server.log().any { it.startsWith("GET /v1/profiles/${bob.userId}/avatar") } &&
                compose.onAllNodes(initials, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }

        // The refresh button fetches a group made meanwhile.
        val group = collective(bob, "group", "Клуб", me)
        // Refresh lives behind the overflow menu, so the menu is opened first.
        click("conversations-more")
        compose.waitFor { compose.hasTag("conversations-refresh") }
        click("conversations-refresh")
        compose.waitFor { compose.hasTag("conversation-row-$group") }

        // Started afresh (a cleared view model store builds a new app graph, as a new process would), the app
        // shows the stored list while the gateway can't answer yet, then the gateway's list. The gateway
        // answers each request under its state's lock, so holding that lock keeps requests waiting.
        val channel = collective(bob, "channel", "Вести", me)
        // The log is marked before the restart to check later that a fresh list request is made
        // after it.
        val mark = logMark()
        val lock = TestGateway.server.state
        // While this block holds the lock, the gateway can't answer, so anything shown inside it
        // comes from the app's stored list. That list holds the direct chat and group from the
        // earlier refresh, but not the channel created after it.
        synchronized(lock) {
            compose.activity.viewModelStore.clear()
            compose.activityRule.scenario.recreate()
            compose.waitFor { compose.hasTag("conversation-row-$dm") && compose.hasTag("conversation-row-$group") }
            assertFalse(compose.hasTag("conversation-row-$channel"))
        }
        // After the lock is released, the gateway's list arrives and adds the channel.
        compose.waitFor { compose.hasTag("conversation-row-$channel") }
        // The list request is made with a query string, so the prefix includes the "?".
        assertTrue(logSince(mark).any { it.startsWith("GET /v1/chats?") })
    }

    @Test
    fun openConversationFromListIntoItsThreadAndBackWithPreview() {
        // The message is posted before sign-in, so the list and the thread both already have it.
        val dm = TestGateway.directChat(bob, me)
        api(bob, "POST", "/v1/chats/$dm/messages", """{"body":"Встречаемся в пять","idempotency_key":"k1"}""")
        signInToList()
        compose.waitFor { compose.hasTag("conversation-row-$dm") }
        click("conversation-row-$dm")
        compose.waitFor { compose.hasTag("thread-screen") && compose.hasText("Встречаемся в пять") }

        click("thread-back")
        // Back in the list, the row's preview shows the last message; a substring match allows for
        // extra text around it.
        compose.waitFor { compose.hasTag("conversation-preview-$dm") && compose.hasText("Встречаемся в пять", substring = true) }
    }

    // ------------------------------------------------------------------ C2-C5

    @Test
    fun createDirectChatByIdentifierOrUserIdAndRejectBadPeer() {
        // Reading the ids forces both accounts to exist on the gateway before the app is used.
        check(bob.userId.isNotEmpty() && carol.userId.isNotEmpty())
        signInToList()
        openCreate("Личный")
        // With an empty peer field, submission is disabled.
        compose.onNodeWithTag("create-submit").assertIsNotEnabled()

        var mark = logMark()
        // A value that is neither an e-mail nor a user id fails in the app: no resolve or
        // direct-chat request reaches the gateway.
        type("create-peer", "не id")
        click("create-submit")
        compose.waitForText(failed)
        assertFalse(logSince(mark).any { it.contains("/v1/chats/direct") || it.contains("resolve-user") })

        // An e-mail is resolved to the user id first.
        compose.onNodeWithTag("create-peer").performTextClearance()
        // The mark taken before the failed attempt still works here, since that attempt logged no
        // matching requests.
        type("create-peer", carol.email)
        click("create-submit")
        compose.waitFor { logSince(mark).any { it.startsWith("POST /v1/chats/direct -> 200") } }
        assertTrue(logSince(mark).any { it.startsWith("POST /v1/auth/resolve-user -> 200") })
        // `single` also asserts there is exactly one direct chat with this peer.
        val withCarol = chats().single { it.str("type") == "direct" && carol.userId in it.members() }.str("chat_id")
        compose.waitFor { compose.hasTag("conversation-row-$withCarol") }

        // A user id goes straight to the chat.
        mark = logMark()
        // The create screen is opened again because a successful create returns to the list.
        openCreate("Личный")
        type("create-peer", bob.userId)
        click("create-submit")
        compose.waitFor { logSince(mark).any { it.startsWith("POST /v1/chats/direct -> 200") } }
        // A raw user id skips the resolve step entirely.
        assertFalse(logSince(mark).any { it.contains("resolve-user") })
        val withBob = chats().single { it.str("type") == "direct" && bob.userId in it.members() }.str("chat_id")
        compose.waitFor { compose.hasTag("conversation-row-$withBob") }
    }

    @Test
    fun createSecretChat() {
        check(bob.userId.isNotEmpty())
        signInToList()
        openCreate("Секретный")
        type("create-peer", bob.userId)
        click("create-submit")
        // The gateway is polled until a secret chat exists, then exactly one must exist with
        // exactly the two participants.
        compose.waitFor { chats().any { it.str("type") == "secret" } }
        val secret = chats().single { it.str("type") == "secret" }
        assertEquals(setOf(me.userId, bob.userId), secret.members().keys)
        compose.waitFor { compose.hasTag("conversation-row-${secret.str("chat_id")}") }
    }

    @Test
    fun createGroupWithMembersFromContactsAndRejectNameWithSpace() {
        // The contact is added before sign-in so the group's contact picker can offer it.
        addContact(me, bob)
        signInToList()
        openCreate(null)
        // A name containing a space is refused as soon as it is typed, before any submit.
        type("create-name", "Моя команда")
        compose.waitForText("Название должно быть одним словом, без пробелов.")
        compose.onNodeWithTag("create-submit").assertIsNotEnabled()

        compose.onNodeWithTag("create-name").performTextClearance()
        type("create-name", "Команда")
        type("create-description", "Рабочий чат")
        // `tap` scrolls first because the contacts control can be below the visible part of the
        // form.
        tap("create-group-contacts")
        compose.waitForText("Борис")
        compose.onNodeWithText("Борис").performClick()
        click("group-contact-confirm")
        // The picker must close and the chosen contact must appear on the form before submitting.
        compose.waitFor { !compose.hasTag("group-contact-picker") && compose.hasText("Борис") }
        tap("create-submit")

        compose.waitFor { chats().any { it.str("type") == "group" } }
        val group = chats().single { it.str("type") == "group" }
        assertEquals("Команда", group.str("name"))
        assertEquals("Рабочий чат", group.str("description"))
        // The creator becomes admin and a picked contact becomes a plain member.
        assertEquals(mapOf(me.userId to "admin", bob.userId to "member"), group.members())
        compose.waitFor { compose.hasTag("conversation-row-${group.str("chat_id")}") && compose.hasText("Рабочий чат") }
    }

    @Test
    fun createChannelWithPublishers() {
        check(bob.userId.isNotEmpty())
        signInToList()
        openCreate("Канал")
        type("create-name", "Новости")
        type("create-description", "Главное за день")
        // Publishers are entered as user ids in the participants field; the gateway then records
        // them with the publisher role.
        type("create-participants", bob.userId)
        tap("create-submit")

        compose.waitFor { chats().any { it.str("type") == "channel" } }
        val channel = chats().single { it.str("type") == "channel" }
        assertEquals("Новости", channel.str("name"))
        assertEquals(mapOf(me.userId to "admin", bob.userId to "publisher"), channel.members())
        compose.waitFor { compose.hasTag("conversation-row-${channel.str("chat_id")}") && compose.hasText("Главное за день") }
    }

    // ------------------------------------------------------------------ C6, C7

    @Test
    fun manageGroupMembersCloseAndRemove() {
        // Created at once, unlike the lazy accounts, so its id can be typed into the add field.
        val dave = TestGateway.createAccount("Денис")
        // This account is offered by the add-from-contacts picker only because it is a contact.
        addContact(me, carol)
        val group = collective(me, "group", "Отдел", bob)
        // A second group, used only to test removal, since the first one gets closed.
        val spare = collective(me, "group", "Архив", bob)
        signInToList()
        manage(group)
        compose.waitFor { inRoster("Борис") && compose.hasTag("manage-close") }

        // An existing member is refused without asking the gateway.
        val mark = logMark()
        // The add-by-identifier form is opened before typing into the member input.
        click("manage-group-add-by-identifier")
        type("manage-member-input", bob.userId)
        click("manage-add-member")
        compose.waitForText("Этот человек уже участник.")
        // The duplicate is caught on the client: no membership request is logged.
        assertFalse(logSince(mark).any { it.contains("/members") })

        // Cleared because typing appends to the refused id.
        compose.onNodeWithTag("manage-member-input").performTextClearance()
        type("manage-member-input", dave.userId)
        click("manage-add-member")
        compose.waitFor { inRoster("Денис") && compose.hasTag("manage-close") }
        click("manage-add-from-contacts")
        compose.waitForText("Вера")
        compose.onNodeWithText("Вера").performClick()
        click("group-contact-confirm")
        compose.waitFor { inRoster("Вера") && compose.hasTag("manage-close") }
        // Both additions, by id and from contacts, are checked against the gateway's roster with
        // roles.
        assertEquals(mapOf(me.userId to "admin", bob.userId to "member", dave.userId to "member", carol.userId to "member"), chat(group)!!.members())

        removeFromRoster("Борис")
        // The test first waits for the gateway to drop the member, then for the roster on screen
        // to match.
        compose.waitFor { bob.userId !in chat(group)!!.members() }
        compose.waitFor { inRoster("Денис") && inRoster("Вера") && !inRoster("Борис") && compose.hasTag("manage-close") }

        click("manage-close")
        compose.waitFor { compose.hasTag("conversation-list") }
        // Closing returns to the list and leaves the group listed with a "closed" lifecycle state
        // rather than removing it.
        assertEquals("closed", chat(group)!!.str("lifecycle_state"))

        manage(spare)
        compose.waitFor { compose.hasTag("manage-remove") }
        click("manage-remove")
        compose.waitFor { compose.hasTag("conversation-list") && !compose.hasTag("conversation-row-$spare") }
        // Removing, unlike closing, takes the conversation out of the owner's listing.
        assertEquals(null, chat(spare))
    }

    @Test
    fun manageChannelSubscribersCloseAndRemove() {
        // Forces the account's creation before sign-in so its id can be typed.
        check(carol.userId.isNotEmpty())
        val channel = collective(me, "channel", "Лента", bob)
        val spare = collective(me, "channel", "Старое", bob)
        signInToList()

        manage(channel)
        compose.waitFor { compose.hasTag("manage-member-input") }
        type("manage-member-input", carol.userId)
        click("manage-add-member")
        // Adding a channel subscriber returns straight to the list, unlike the group flow, so each
        // later step reopens the manage screen.
        compose.waitFor { compose.hasTag("conversation-list") }
        // A user added to a channel gets the subscriber role.
        compose.waitFor { chat(channel)!!.members()[carol.userId] == "subscriber" }

        manage(channel)
        compose.waitFor { inRoster("Борис") }
        removeFromRoster("Борис")
        compose.waitFor { compose.hasTag("conversation-list") }
        compose.waitFor { bob.userId !in chat(channel)!!.members() }

        manage(channel)
        compose.waitFor { compose.hasTag("manage-close") }
        click("manage-close")
        compose.waitFor { compose.hasTag("conversation-list") }
        // The closed state is polled because the list is shown before the gateway may confirm the
        // change.
        compose.waitFor { chat(channel)!!.str("lifecycle_state") == "closed" }

        manage(spare)
        compose.waitFor { compose.hasTag("manage-remove") }
        click("manage-remove")
        compose.waitFor { compose.hasTag("conversation-list") && !compose.hasTag("conversation-row-$spare") }
        // The removed channel is gone from the owner's listing.
        assertEquals(null, chat(spare))
    }
}
