/*
 * Checks session handling through the UI and the shared session store. It covers the login screen
 * on first launch, tokens kept across recreation, refresh of an expired or refused access token,
 * and logout, which clears the store, ends the session on the gateway and stops background
 * delivery. Tests forge access tokens by rewriting the payload's exp claim, and they count gateway
 * log lines only after a mark, because other clients write to the same log.
 */
package net.dalritec.android

import android.Manifest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.dalritec.android.core.session.StoredSessionTokens
import net.dalritec.android.core.session.sharedAndroidSessionStore
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.feature.notifications.RealtimeBackgroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val compose = createAppRule()

    @get:Rule
    val rules = appRules(compose)

    private fun log() = TestGateway.server.log()
    private fun signedIn() = compose.waitFor { compose.hasTag("conversations-more") }
    /**
     * Builds a store on the activity for each call, so each load reads what is stored at that
     * moment.
     */
    private fun store() = sharedAndroidSessionStore(compose.activity)

    /** The same access token with other claims and a signature the gateway does not accept. */
    private fun reissued(token: String, expiresAt: Long): String {
        val (header, payload) = token.split('.')
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject
        val changed = JsonObject(claims + ("exp" to JsonPrimitive(expiresAt))).toString()
        return "$header.${Base64.getUrlEncoder().withoutPadding().encodeToString(changed.toByteArray())}.unsigned"
    }

    /** Since [mark]: a refresh, and after it the chat list read with the new token. */
    private fun refreshedThenListed(mark: Int) = log().drop(mark).dropWhile { !it.startsWith("POST /v1/auth/refresh -> 200") }
        .any { it.startsWith("GET /v1/chats?") && it.endsWith("-> 200") }

    @Test
    fun launchOpensTheThemedLoginScreen() {
        compose.waitForText("Вход")
        compose.onNodeWithTag("login-identifier").assertExists()
        assertEquals(ThemePreference.Light.canvasArgb, compose.activity.window.statusBarColor)
    }

    @Test
    fun storedSessionReopensSignedInAndStaleTokensAreRefreshed() {
        val me = TestGateway.createAccount("Сеанс")
        compose.waitForText("Вход")
        compose.signIn(me)
        signedIn()
        val first = store().load()!!
        compose.activityRule.scenario.recreate()
        signedIn()
        // Recreation reuses the stored tokens unchanged, so no refresh happened.
        assertEquals(first, store().load())

        // Reopened with an expired access token: refreshed once, before any request uses it.
        val now = System.currentTimeMillis() / 1000
        val expired = reissued(first.accessToken, now - 60)
        // Marked first: the closing activity may already refresh once the expired token is stored.
        var mark = log().size
        store().replace(StoredSessionTokens(expired, first.refreshToken))
        compose.activityRule.scenario.recreate()
        signedIn()
        // The gateway logs the refresh before the app has stored its answer; other clients share the log.
        compose.waitFor { refreshedThenListed(mark) && store().load()?.refreshToken != first.refreshToken }
        // Exactly one refresh and no 401 show that the expired token was replaced before it was
        // ever sent.
        assertEquals(1, log().drop(mark).count { it.startsWith("POST /v1/auth/refresh") })
        assertTrue(log().drop(mark).none { it.endsWith("-> 401") })
        val refreshed = store().load()!!
        assertNotEquals(first.refreshToken, refreshed.refreshToken)

        // A token the gateway refuses (401): one refresh, then the same request again.
        store().replace(StoredSessionTokens(reissued(refreshed.accessToken, now + 600), refreshed.refreshToken))
        mark = log().size
        compose.onNodeWithTag("conversations-more").performClick()
        // Refreshing from the menu makes the app read the chat list with the refused token.
        compose.onNodeWithTag("conversations-refresh").performClick()
        compose.waitFor { refreshedThenListed(mark) }
        val calls = log().drop(mark)
        assertEquals(1, calls.count { it.startsWith("POST /v1/auth/refresh") })
        val refresh = calls.indexOfFirst { it.startsWith("POST /v1/auth/refresh -> 200") }
        // The 401 on the list read comes before the refresh, and refreshedThenListed above shows
        // the same read succeeding after it.
        assertTrue(calls.take(refresh).any { it.startsWith("GET /v1/chats") && it.endsWith("-> 401") })
    }

    @Test
    fun logoutEndsTheSessionAndStopsBackgroundDelivery() {
        val me = TestGateway.createAccount("Выход")
        val app = compose.activity.application
        // Granted first so that the background action in settings can start the service, as in the
        // notification tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForText("Вход")
        compose.signIn(me)
        signedIn()
        compose.onNodeWithTag("conversations-more").performClick()
        compose.onNodeWithTag("conversations-open-settings").performClick()
        compose.waitForText("Включить фоновую доставку")
        compose.onNodeWithTag("notification-background-action").performScrollTo().performClick()
        // Robolectric does not start services by itself, so the service is built from the intent
        // the app started.
        val service = Robolectric.buildService(RealtimeBackgroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        compose.waitForText("Фоновая доставка включена.")
        // Kept so that the end of the test can check this token no longer refreshes.
        val refreshToken = store().load()!!.refreshToken
        val mark = log().size

        compose.waitUntilEnabled("profile-logout")
        compose.onNodeWithTag("profile-logout").performClick()
        compose.waitForText("Вход")
        // The store is already empty once the login screen is back.
        assertNull(store().load())
        compose.waitFor { log().drop(mark).any { it.startsWith("POST /v1/auth/logout -> 200") } }
        assertTrue(log().drop(mark).any { it.matches(Regex("session \\S+ of ${me.userId} ended")) })
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The ended session's refresh token no longer works.
        assertTrue(runCatching { TestGateway.call("POST", "/v1/auth/refresh", """{"refresh_token":"$refreshToken"}""") }.isFailure)
    }
}
