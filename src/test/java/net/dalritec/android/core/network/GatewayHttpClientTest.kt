/*
 * Joins GatewayHttpClient, AuthInterceptor and SessionRepository over one shared store, against a
 * MockWebServer that answers refresh calls and all other calls from two separate queues. Each test
 * seeds tokens built from a hand-made payload and queues the answers it expects to be used. It
 * then runs one call and checks the recorded requests in arrival order. The repository sends its
 * requests through its own client, built without the interceptor or the refresh callback.
 */
package net.dalritec.android.core.network

import java.util.Base64
import net.dalritec.android.core.session.InMemorySessionStore
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.StoredSessionTokens
import net.dalritec.android.core.session.VersionedSessionStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The access-token lifecycle as AndroidAppGraph joins it: client, interceptor, session repository. */
class GatewayHttpClientTest {
    private val server = MockWebServer()
    /**
     * removeFirst throws on an empty queue, so a request the test queued no answer for fails
     * inside the dispatcher.
     */
    private val refreshAnswers = ArrayDeque<MockResponse>()
    private val dataAnswers = ArrayDeque<MockResponse>()

    private val store = VersionedSessionStore { InMemorySessionStore() }
    private val sessions by lazy { SessionRepository(GatewayApi(GatewayHttpClient(baseUrl = server.url("/").toString())), store) }
    /**
     * The interceptor reads the stored access token on every request. A refresh counts as a
     * success only if the repository ends Authenticated.
     */
    private val client by lazy {
        GatewayHttpClient(
            baseUrl = server.url("/").toString(),
            authInterceptor = AuthInterceptor { store.load()?.accessToken },
            refreshSession = { failed -> sessions.refreshAfterUnauthorized(failed) is SessionState.Authenticated },
            readSessionState = store::readState,
        )
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/v1/auth/refresh") refreshAnswers.removeFirst() else dataAnswers.removeFirst()
        }
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Only the base64url payload carries claims; "h" and "s" just fill the header and signature
     * slots.
     */
    private fun token(sub: String, sid: String, exp: Long) =
        "h." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"$sub","sid":"$sid","exp":$exp}""".toByteArray()) + ".s"

    private val now get() = System.currentTimeMillis() / 1000
    private fun tokens(access: String) = MockResponse().setBody("""{"access_token":"$access","refresh_token":"r2"}""")
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    @Test
    fun expiredTokenIsRefreshedBeforeTheCall() {
        store.replace(StoredSessionTokens(token("usr_a", "s1", now - 5), "r1"))
        val fresh = token("usr_a", "s1", now + 600)
        refreshAnswers += tokens(fresh)
        dataAnswers += MockResponse().setBody("ok")

        assertEquals("ok", client.execute("GET", "/v1/profile"))

        // The refresh goes out first with the old refresh token r1, and the single data call then
        // carries the fresh token.
        val (refresh, call) = requests()
        assertEquals("/v1/auth/refresh", refresh.path)
        assertEquals("""{"refresh_token":"r1"}""", refresh.body.readUtf8())
        assertEquals("Bearer $fresh", call.getHeader("Authorization"))
    }

    @Test
    fun unauthorizedGetsOneRefreshAndOneRetry() {
        store.replace(StoredSessionTokens(token("usr_a", "s1", now + 600), "r1"))
        val fresh = token("usr_a", "s1", now + 900)
        refreshAnswers += tokens(fresh)
        dataAnswers += MockResponse().setResponseCode(401)
        dataAnswers += MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}""")

        // The first 401 leads to one refresh, and the retry with the fresh token also gets 401.
        // The client does not retry a second time, yet the refreshed tokens stay stored.
        val error = assertThrows(GatewayError::class.java) { client.execute("GET", "/v1/chats") }

        assertEquals(401, error.status)
        assertEquals(listOf("/v1/chats", "/v1/auth/refresh", "/v1/chats"), requests().map { it.path })
        assertEquals(fresh, store.load()?.accessToken)
    }

    @Test
    fun onlyAnUnauthorizedRefreshLogsOut() {
        store.replace(StoredSessionTokens(token("usr_a", "s1", now + 600), "r1"))
        refreshAnswers += MockResponse().setResponseCode(500)
        dataAnswers += MockResponse().setResponseCode(401)

        // A 500 from refresh fails the call as session_unavailable and keeps the session. Only the
        // 401 from refresh below clears it.
        val kept = assertThrows(GatewayError::class.java) { client.execute("GET", "/v1/chats") }
        assertEquals("session_unavailable", kept.code)
        assertTrue(store.readState() is SessionState.Authenticated)

        refreshAnswers += MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}""")
        dataAnswers += MockResponse().setResponseCode(401)
        assertThrows(GatewayError::class.java) { client.execute("GET", "/v1/chats") }
        assertEquals(SessionState.LoggedOut, store.readState())
    }

    @Test
    fun refreshIntoAnotherSessionFailsAsSessionChanged() {
        store.replace(StoredSessionTokens(token("usr_a", "s1", now + 600), "r1"))
        refreshAnswers += tokens(token("usr_a", "s2", now + 600))
        dataAnswers += MockResponse().setResponseCode(401)

        // The new token has the same sub but sid s2, so the call fails with 409 and is never
        // retried. Only two requests arrive: the call and the refresh.
        val error = assertThrows(GatewayError::class.java) { client.execute("GET", "/v1/chats") }

        assertEquals(409, error.status)
        assertEquals("session_changed", error.code)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aPathInTheBaseUrlIsKept() {
        dataAnswers += MockResponse().setBody("ok")

        // With requireAuth = false the call is sent while the store is still empty, and the
        // /gateway/ prefix stays before the request path.
        GatewayHttpClient(baseUrl = server.url("/gateway/").toString()).execute("GET", "/v1/profile", requireAuth = false)

        assertEquals("/gateway/v1/profile", server.takeRequest().path)
    }

    @Test
    fun errorBodiesAndStatusFallbacks() {
        val json = gatewayJson
        // The code is trimmed. When the body is not JSON, the error is not a string, the body is
        // an array, or the code is empty, the code falls back by status: 502 to internal_error,
        // 404 to not_found, 405 to method_not_allowed and 418 to request_failed. A fallback leaves
        // responseCode null.
        assertEquals("identifier_taken", GatewayError.fromResponse(409, """{"error":" identifier_taken "}""", json).code)
        val fallback = GatewayError.fromResponse(502, "<html>", json)
        assertEquals("internal_error", fallback.code)
        assertEquals(null, fallback.responseCode)
        assertEquals("not_found", GatewayError.fromResponse(404, """{"error":{"x":1}}""", json).code)
        assertEquals("method_not_allowed", GatewayError.fromResponse(405, "[]", json).code)
        assertEquals("request_failed", GatewayError.fromResponse(418, """{"error":""}""", json).code)
    }

    @Test
    fun pathIdsAndQueriesAreEncodedAndSlashesRejected() {
        store.replace(StoredSessionTokens(token("usr_a", "s1", now + 600), "r1"))
        val api = GatewayApi(client)
        // The second result has kind bot and no other fields, and only the group entry comes back.
        dataAnswers += MockResponse().setBody("""{"results":[{"kind":"group","chat_id":"c1","name":"x","member_count":2,"participation":"none"},{"kind":"bot"}]}""")
        dataAnswers += MockResponse().setBody("{}")

        // In both the query and the path, a space becomes %20 and a plus becomes %2B; the group id
        // is trimmed first.
        val found = api.searchDiscoveryConversations("ann lee+1", type = "group")
        api.joinDiscoveredGroup(" grp_a+b c ")

        val (search, join) = requests()
        assertEquals("/v1/discovery/conversations?q=ann%20lee%2B1&type=group", search.path)
        assertEquals(1, found.results.size)
        assertEquals("/v1/discovery/groups/grp_a%2Bb%20c/join", join.path)
        // Ids with a slash or an inner space are rejected before any request, even though the join
        // above sent its inner space encoded.
        assertThrows(IllegalArgumentException::class.java) { api.getProfileByUserId("usr_a/b") }
        assertThrows(IllegalArgumentException::class.java) { api.removeContact("usr_a b") }
    }
}
