/*
 * Robolectric Compose tests for the discovery screen and the discovery consent settings, checked
 * against the test gateway's API and request log. Names, nicknames and ids are all built from
 * `word`, a random lowercase string made once per test instance, so searches find only that test's
 * data. The other account's groups, channels and profile are seeded through `TestGateway.call`
 * before sign-in. The tests then search, page, join or message through the UI. Outcomes are read
 * back from log lines the gateway writes and from the signed-in account's chat list.
 */
package net.dalritec.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D1-D6: discovery search, paging, joining, messaging and the consent switches. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Created on first use, which happens inside `signIn` after the sign-in screen shows.
     */
    private val me by lazy { TestGateway.createAccount("Искатель") }
    private val bob by lazy { TestGateway.createAccount("Борис") }

    /** A word only this test's names contain: letters, so it reads as a name or handle. */
    private val word = "zq" + (1..8).map { ('a'..'z').random() }.joinToString("")

    /**
     * The gateway's log, which holds both request lines and event lines such as joins.
     */
    private fun log() = TestGateway.server.log()

    /**
     * Waits for the list's overflow control, which the settings test then uses.
     */
    private fun signIn() {
        compose.waitForText("Вход")
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversations-more") }
    }

    /**
     * Replaces any earlier text in the field rather than appending, then submits.
     */
    private fun search(query: String) {
        compose.onNodeWithTag("open-discovery").performClick()
        compose.waitFor { compose.hasTag("discovery-search-input") }
        compose.onNodeWithTag("discovery-search-input").performTextReplacement(query)
        compose.onNodeWithTag("discovery-search-submit").performClick()
    }

    /**
     * The id depends only on `word`, so each test can create at most one group and one channel.
     * The names end in "grp" or "news" so a search for `word` matches both.
     */
    private fun collective(type: String): String {
        val id = "${type.take(3)}_$word"
        val body = if (type == "group") {
            """{"chat_id":"$id","name":"${word}grp","description":"","member_user_ids":[]}"""
        } else {
            """{"channel_id":"$id","name":"${word}news","description":"","publisher_user_ids":[]}"""
        }
        // Owned by the other account with no members, so `me` can join or subscribe.
        TestGateway.call("POST", if (type == "group") "/v1/chats/groups" else "/v1/channels", body, bob.accessToken)
        return id
    }

    /**
     * The whole chat list as a JSON string, so tests can just check that an id appears in it.
     */
    private fun myChatIds() = TestGateway.call("GET", "/v1/chats", token = me.accessToken).toString()

    @Test
    fun peopleGroupsAndChannelsAreFoundButNotByABlankQuery() {
        // The nickname is set to `word`, so the user matches the same query as the collectives.
        TestGateway.call("PATCH", "/v1/profile", """{"nickname":"$word"}""", bob.accessToken)
        val group = collective("group")
        val channel = collective("channel")
        signIn()
        compose.onNodeWithTag("open-discovery").performClick()
        compose.waitFor { compose.hasTag("discovery-search-input") }
        // A query of spaces only counts as blank and keeps submit disabled.
        compose.onNodeWithTag("discovery-search-input").performTextReplacement("   ")
        compose.onNodeWithTag("discovery-search-submit").assertIsNotEnabled()

        compose.onNodeWithTag("discovery-search-input").performTextReplacement(word)
        compose.onNodeWithTag("discovery-search-submit").performClick()
        compose.waitFor { compose.hasTag("discovery-row-${bob.userId}") && compose.hasTag("discovery-row-$group") && compose.hasTag("discovery-row-$channel") }
        assertTrue(compose.hasText("Борис"))
    }

    /**
     * Scrolls the lazy results to the item keyed "User:" plus the id, then checks its row tag. If
     * the scroll fails because no such key is loaded, the result is false instead of an error.
     */
    private fun listed(id: String) =
        runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("User:$id") }.isSuccess && compose.hasTag("discovery-row-$id")

    @Test
    fun displayNameSearchPagesWithMoreNames() {
        // A capitalised `word`, used as the shared display-name prefix of six accounts.
        val name = word.replaceFirstChar { it.uppercase() }
        val people = (1..6).map { TestGateway.createAccount("$name$it").userId }
        signIn()
        compose.onNodeWithTag("open-discovery").performClick()
        compose.waitFor { compose.hasTag("discovery-search-input") }
        compose.onNodeWithTag("discovery-search-input").performTextReplacement(name)
        val mark = log().size
        // Searching by display name returns a first page of five, so the sixth account is not yet
        // listed.
        compose.onNodeWithText("Искать по имени").performClick()
        compose.waitForText("Ещё имена")
        assertTrue(people.take(5).all(::listed))
        assertFalse(listed(people[5]))

        // "More names" loads the next page, after which all six are listed.
        compose.onNodeWithText("Ещё имена").performClick()
        compose.waitFor { listed(people[5]) }
        assertTrue(people.all(::listed))
        // The button disappears once no further page remains.
        compose.waitFor { !compose.hasText("Ещё имена") }
        // Exactly two name-search requests: the first page and the one follow-up.
        assertEquals(2, log().drop(mark).count { it.startsWith("POST /v1/discovery/users -> 200") })
    }

    @Test
    fun aFoundGroupIsJoined() {
        val group = collective("group")
        signIn()
        search(word)
        compose.waitFor { compose.hasTag("discovery-join-$group") }
        compose.onNodeWithTag("discovery-join-$group").performClick()
        compose.waitForText("Вы вступили в группу.")
        // The gateway logs the join as an event line; the group must also appear in the joiner's
        // chat list.
        assertTrue(log().any { it == "${me.userId} joined group $group" })
        assertTrue(myChatIds().contains(group))
    }

    @Test
    fun aFoundChannelIsSubscribed() {
        val channel = collective("channel")
        signIn()
        search(word)
        compose.waitFor { compose.hasTag("discovery-subscribe-$channel") }
        compose.onNodeWithTag("discovery-subscribe-$channel").performClick()
        compose.waitForText("Вы подписались на канал.")
        // Subscribing to a channel is logged in the same "joined" form as joining a group.
        assertTrue(log().any { it == "${me.userId} joined channel $channel" })
        assertTrue(myChatIds().contains(channel))
    }

    @Test
    fun aFoundUserIsMessaged() {
        TestGateway.call("PATCH", "/v1/profile", """{"nickname":"$word"}""", bob.accessToken)
        signIn()
        // An "@" prefix searches by nickname; finding the user offers a start-chat control.
        search("@$word")
        compose.waitFor { compose.hasTag("discovery-start-user-${bob.userId}") }
        compose.onNodeWithTag("discovery-start-user-${bob.userId}").performClick()
        compose.waitFor { compose.hasTag("thread-screen") }
        // The id of the new chat isn't known here, so the event line is matched by its prefix and
        // suffix.
        assertTrue(log().any { it.startsWith("direct chat ") && it.endsWith("opened between ${me.userId} and ${bob.userId}") })
    }

    @Test
    fun consentSwitchesAreSavedAndPhoneNeedsVerification() {
        signIn()
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-settings").performClick()
        compose.waitFor { compose.hasTag("discovery-consent-settings") }
        val email = compose.onNodeWithContentDescription("Находить меня по почте")
        // The switch is found by its content description; the scroll is retried until the settings
        // list has composed far enough to reach it.
        compose.waitFor { runCatching { email.performScrollTo() }.isSuccess }
        email.performClick()
        compose.waitFor { runCatching { email.assertIsOn() }.isSuccess }
        val consent = TestGateway.call("GET", "/v1/profile/discovery", token = me.accessToken)
        // Turning the switch on is saved to the gateway's consent settings, not just shown.
        assertTrue(consent.getValue("email").jsonPrimitive.boolean)

        // With no verified phone, the app refuses the phone switch, shows a message and leaves the
        // gateway's phone consent false.
        compose.onNodeWithContentDescription("Находить меня по номеру телефона").performScrollTo().performClick()
        compose.waitForText("Сначала подтвердите номер телефона.")
        assertFalse(TestGateway.call("GET", "/v1/profile/discovery", token = me.accessToken).getValue("phone").jsonPrimitive.boolean)
    }
}
