package net.dalritec.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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

    private val me by lazy { TestGateway.createAccount("Контакт") }
    private val bob by lazy { TestGateway.createAccount("Борис") }

    private fun exists(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun log() = TestGateway.server.log()

    private val http by lazy { OkHttpClient() }

    private fun gateway(method: String, path: String, token: String, body: okhttp3.RequestBody? = null): String =
        http.newCall(Request.Builder().url("https://gateway.example$path").method(method, body).header("Authorization", "Bearer $token").build())
            .execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" }; it.body!!.string() }

    /** My contacts as the gateway keeps them. */
    private fun contactIds() = Json.parseToJsonElement(gateway("GET", "/v1/contacts", me.accessToken)).jsonArray
        .map { it.jsonObject.getValue("user_id").jsonPrimitive.content }

    private fun addContactViaGateway() {
        TestGateway.call("POST", "/v1/contacts", """{"user_id":"${bob.userId}"}""", me.accessToken)
    }

    private fun openContacts() {
        compose.waitForText("Вход")
        compose.signIn(me)
        compose.waitFor { exists("conversations-more") }
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-contacts").performClick()
        compose.waitFor { exists("contacts-lookup-input") }
    }

    @Test
    fun contactsAreListedWithTheirAvatars() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", "bob.png", png.toRequestBody("image/png".toMediaType())).build()
        gateway("PATCH", "/v1/profile", bob.accessToken, body)
        addContactViaGateway()

        openContacts()
        compose.waitFor { exists("contact-row-${bob.userId}") }
        assertTrue(compose.hasText("Борис"))
        // The picture is drawn instead of the initials.
        compose.waitFor {
            compose.onNodeWithTag("contact-avatar-${bob.userId}", useUnmergedTree = true).onChildren().fetchSemanticsNodes()
                .none { SemanticsProperties.Text in it.config }
        }
        assertTrue(log().any { it.startsWith("GET /v1/profiles/${bob.userId}/avatar") && it.endsWith("-> 200") })
    }

    @Test
    fun contactIsAddedByUserIdOnly() {
        openContacts()
        val mark = log().size
        compose.onNodeWithTag("contacts-lookup-input").performTextInput(bob.userId.removePrefix("usr_"))
        compose.onNodeWithTag("contacts-add-submit").performClick()
        compose.waitForText("Не удалось выполнить действие. Попробуйте снова.")
        assertTrue(log().drop(mark).none { it.startsWith("POST /v1/contacts") })
        assertEquals(emptyList<String>(), contactIds())

        compose.onNodeWithTag("contacts-lookup-input").performTextInput(bob.userId)
        compose.onNodeWithTag("contacts-add-submit").performClick()
        compose.waitForText("Контакт добавлен.")
        compose.waitFor { exists("contact-row-${bob.userId}") }
        assertEquals(listOf(bob.userId), contactIds())
    }

    @Test
    fun contactIsRemoved() {
        addContactViaGateway()
        openContacts()
        compose.waitFor { exists("remove-contact-${bob.userId}") }
        compose.onNodeWithTag("remove-contact-${bob.userId}").performClick()
        compose.waitFor { !exists("contact-row-${bob.userId}") }
        compose.waitFor { contactIds().isEmpty() }
    }

    @Test
    fun contactOpensADirectChat() {
        addContactViaGateway()
        openContacts()
        compose.waitFor { exists("start-contact-chat-${bob.userId}") }
        compose.onNodeWithTag("start-contact-chat-${bob.userId}").performClick()
        compose.waitFor { exists("thread-screen") }
        assertTrue(log().any { it.startsWith("direct chat ") && it.endsWith("opened between ${me.userId} and ${bob.userId}") })
    }
}
