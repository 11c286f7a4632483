/*
 * Drives the login, registration, code confirmation and access recovery screens through Compose
 * test tags against TestGateway, checking both the text on screen and the lines the gateway logs.
 * Every test starts through appRules, so process singletons are reset and the gateway is running
 * before MainActivity launches. Each test first waits for the "Вход" screen, or builds on
 * register(), before touching any control. Assertions on log() depend on the gateway's line
 * formats, such as "POST /v1/auth/login -> 401" and "mail to <email>:".
 */
package net.dalritec.android

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A1-A5: sign in, register, confirm, resend and recover access from the login screens. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    /**
     * Not annotated itself: it runs inside the chain built by appRules, after the reset and the
     * gateway start.
     */
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Scrolls the node into view before clicking, so controls low on the long registration form
     * can still be reached.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Replaces the field's whole text instead of appending, so retyping after an error does not
     * join the old and new values.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    private fun log() = TestGateway.server.log()
    /**
     * Counts mails sent to one address; newEmail addresses are unique, so lines from other tests
     * never match.
     */
    private fun mails(email: String) = log().count { it.startsWith("mail to $email:") }

    /**
     * The default confirmPassword matches the password, so a plain call submits a valid form; the
     * disclaimer must be ticked before submitting.
     */
    private fun register(email: String, confirmPassword: String = "secret-pass-1") {
        compose.waitForText("Вход")
        click("login-register-mode")
        compose.onNodeWithTag("register-email").performTextInput(email)
        compose.onNodeWithTag("register-display-name").performTextInput("Новичок")
        compose.onNodeWithTag("register-password").performTextInput("secret-pass-1")
        compose.onNodeWithTag("register-confirm-password").performTextInput(confirmPassword)
        click("register-disclaimer-accepted")
        click("register-submit")
    }

    @Test
    fun signInRejectsAWrongPassword() {
        // The account is made over HTTP, so only sign-in goes through the UI.
        val me = TestGateway.createAccount("Ключ")
        compose.waitForText("Вход")
        compose.signIn(me.copy(password = "wrong-pass-1"))
        compose.waitForText("Неверный логин или пароль.")
        type("login-password", me.password)
        click("login-submit")
        compose.waitFor { compose.hasTag("conversations-more") }
        // The gateway log is shared by the whole JVM, so only the last two login lines are
        // compared: the failed attempt, then the successful one.
        assertEquals(listOf("POST /v1/auth/login -> 401", "POST /v1/auth/login -> 200"), log().filter { it.startsWith("POST /v1/auth/login") }.takeLast(2))
    }

    @Test
    fun registrationNeedsMatchingPasswords() {
        val email = TestGateway.newEmail("pair")
        register(email, confirmPassword = "secret-pass-2")
        compose.waitForText("Пароли не совпадают.")
        // The mismatch is caught before any confirmation mail is sent.
        assertEquals(0, mails(email))
        type("register-confirm-password", "secret-pass-1")
        click("register-submit")
        compose.waitForText("Подтверждение почты")
        // The confirmation screen shows the address masked, not in full.
        assertTrue(compose.hasText("p***@example.com", substring = true))
        assertEquals(1, mails(email))
    }

    @Test
    fun registrationIsConfirmedWithTheMailedCode() {
        val email = TestGateway.newEmail("code")
        register(email)
        compose.waitFor { compose.hasTag("registration-code") }
        val code = TestGateway.server.confirmationCode(email)!!
        // Picks a code that is certain to differ from the real one, so the first submit must fail.
        type("registration-code", if (code == "000000") "111111" else "000000")
        click("registration-confirm-submit")
        compose.waitForText("Неверный код подтверждения.")
        type("registration-code", code)
        click("registration-confirm-submit")
        compose.waitFor { compose.hasTag("conversations-more") }
        assertTrue(log().any { it.startsWith("account usr_") && it.endsWith("confirmed for $email") })
    }

    @Test
    fun codeIsResentAndTheUserCanGoBackToRegister() {
        val email = TestGateway.newEmail("again")
        register(email)
        compose.waitFor { compose.hasTag("registration-resend") }
        click("registration-resend")
        compose.waitForText("Новый код отправлен.")
        // One mail at registration plus one from the resend.
        assertEquals(2, mails(email))
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitFor { compose.hasTag("register-email") }
        assertTrue(!compose.hasTag("registration-code"))
    }

    @Test
    fun recoverAccessOpensTheBrowserOrSaysThereIsNone() {
        // The shadow application records the intents that activities are started with.
        val app = shadowOf(compose.activity.application)
        compose.waitForText("Вход")
        click("login-recover-access")
        // The intent from the first click, which finds a handler because activity checking is
        // still off.
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://gateway.example/forgot-password", opened.dataString)

        // From here on startActivity fails when no activity resolves the intent, so the second
        // click reaches the no-browser message.
        app.checkActivities(true)
        click("login-recover-access")
        compose.waitForText("Не найден браузер, чтобы открыть страницу.")
    }
}
