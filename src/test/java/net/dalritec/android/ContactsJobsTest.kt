/*
 * Exercises the contacts screen: accounts and contacts are set up through TestGateway HTTP calls,
 * the UI is driven by test tags, and results are checked on screen, through GET /v1/contacts and
 * in the gateway log. Every test signs in as me through the login screen and opens contacts from
 * the conversations menu. Removal and addition are confirmed on the gateway side too, not just by
 * rows appearing or vanishing.
 */
package net.dalritec.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K1-K4: the contacts screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Lazy, so both accounts are created on first use inside the test body, after the rules have
     * reset state and started the gateway; each test instance gets its own pair.
     */
    private val me by lazy { TestGateway.createAccount("Контакт") }
    private val bob by lazy { TestGateway.createAccount("Борис") }

    private fun log() = TestGateway.server.log()

    /** My contacts as the gateway keeps them. */
    private fun contactIds() = Json.parseToJsonElement(TestGateway.send("GET", "/v1/contacts", token = me.accessToken)).jsonArray
        .map { it.jsonObject.getValue("user_id").jsonPrimitive.content }

    /**
     * Adds bob without the UI, so the screen opens with an existing contact.
     */
    private fun addContactViaGateway() {
        TestGateway.call("POST", "/v1/contacts", """{"user_id":"${bob.userId}"}""", me.accessToken)
    }

    /**
     * Waits for the lookup input to be enabled because the screen disables its controls while
     * busy.
     */
    private fun openContacts() {
        compose.waitForText("Вход")
        compose.signIn(me)
        compose.waitFor { compose.hasTag("conversations-more") }
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-contacts").performClick()
        compose.waitUntilEnabled("contacts-lookup-input")
    }

    @Test
    fun contactsAreListedWithTheirAvatars() {
        // Uploaded before the screen opens, so the first contact load can fetch the picture.
        TestGateway.uploadAvatar(bob)
        addContactViaGateway()

        openContacts()
        compose.waitFor { compose.hasTag("contact-row-${bob.userId}") }
        assertTrue(compose.hasText("Борис"))
        // The picture is drawn instead of the initials.
        compose.waitFor {
            // The initials are drawn as a Text child; once no child carries Text semantics, the
            // picture has replaced them. The picture loads asynchronously, hence waitFor.
            compose.onNodeWithTag("contact-avatar-${bob.userId}", useUnmergedTree = true).onChildren().fetchSemanticsNodes()
                .none { SemanticsProperties.Text in it.config }
        }
        assertTrue(log().any { it.startsWith("GET /v1/profiles/${bob.userId}/avatar") && it.endsWith("-> 200") })
    }

    @Test
    fun contactIsAddedByUserIdOnly() {
        openContacts()
        // Marks the log size so that only lines written after this point are checked.
        val mark = log().size
        // A user id without its "usr_" prefix must be refused before any request reaches the
        // gateway.
        compose.onNodeWithTag("contacts-lookup-input").performTextInput(bob.userId.removePrefix("usr_"))
        compose.onNodeWithTag("contacts-add-submit").performClick()
        compose.waitForText("Не удалось выполнить действие. Попробуйте снова.")
        assertTrue(log().drop(mark).none { it.startsWith("POST /v1/contacts") })
        assertEquals(emptyList<String>(), contactIds())

        compose.onNodeWithTag("contacts-lookup-input").performTextInput(bob.userId)
        compose.onNodeWithTag("contacts-add-submit").performClick()
        compose.waitForText("Контакт добавлен.")
        compose.waitFor { compose.hasTag("contact-row-${bob.userId}") }
        // Exactly one contact, bob, is kept on the gateway.
        assertEquals(listOf(bob.userId), contactIds())
    }

    @Test
    fun contactIsRemoved() {
        addContactViaGateway()
        openContacts()
        compose.waitFor { compose.hasTag("remove-contact-${bob.userId}") }
        compose.onNodeWithTag("remove-contact-${bob.userId}").performClick()
        // The row vanishes first; the gateway's list is then polled until it is empty.
        compose.waitFor { !compose.hasTag("contact-row-${bob.userId}") }
        compose.waitFor { contactIds().isEmpty() }
    }

    @Test
    fun contactOpensADirectChat() {
        addContactViaGateway()
        openContacts()
        compose.waitFor { compose.hasTag("start-contact-chat-${bob.userId}") }
        compose.onNodeWithTag("start-contact-chat-${bob.userId}").performClick()
        compose.waitFor { compose.hasTag("thread-screen") }
        // The gateway logs the direct chat with the opener's id first and the peer's id second.
        assertTrue(log().any { it.startsWith("direct chat ") && it.endsWith("opened between ${me.userId} and ${bob.userId}") })
    }
}
