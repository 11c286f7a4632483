/*
 * Tests the discovery search layer at two levels. A recording DiscoveryGateway double sits under
 * DiscoveryRepository, so each test can check which gateway calls a query triggers, in what order,
 * and how the repository reshapes or rejects the returned rows. Its lambdas and joinFailure are
 * swapped mid-test to script other data or errors. The last test instead drives
 * GatewayDiscoveryGateway over a real GatewayApi against a MockWebServer, where queued responses
 * answer requests in order and takeRequest returns them in the same order, so the POST-then-GET
 * fallback can be checked.
 */
package net.dalritec.android.feature.discovery

import net.dalritec.android.core.model.DiscoveryConversationDto
import net.dalritec.android.core.model.DiscoverySearchResponse
import net.dalritec.android.core.model.DiscoveryUserDto
import net.dalritec.android.core.network.AuthInterceptor
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.network.GatewayHttpClient
import net.dalritec.android.feature.conversations.ConversationError
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** DiscoveryRepository's query rules and GatewayDiscoveryGateway's route fallback. */
class DiscoveryRulesTest {
    /**
     * Each call is recorded as a "method:args" string in calls, which tests compare and clear
     * between phases. users and names are replaceable so a test can return other data or throw.
     * joinFailure, when set, is thrown by both join and subscribe after the call has been
     * recorded.
     */
    private class FakeGateway : DiscoveryGateway {
        val calls = mutableListOf<String>()
        var users: () -> DiscoverySearchResponse = { DiscoverySearchResponse(listOf(user("usr_a"))) }
        var names: (String?) -> DiscoverySearchResponse = { DiscoverySearchResponse(emptyList()) }
        var joinFailure: GatewayError? = null

        /**
         * users() runs before the call is recorded, so a throwing users lambda leaves no "users:"
         * entry.
         */
        override fun searchUsers(query: String): DiscoverySearchResponse = users().also { calls += "users:$query" }
        override fun searchConversations(query: String, type: String): DiscoverySearchResponse {
            calls += "conversations:$query:$type"
            // Returned for every conversation search, in channel, bot, group order, and each row
            // has an irregular field that the repository must normalise.
            return DiscoverySearchResponse(
                listOf(
                    DiscoveryConversationDto("channel", "ch_1", "News", memberCount = -3, participation = "none"),
                    DiscoveryConversationDto("bot", "bot_1", "Bot", memberCount = 1, participation = "none"),
                    DiscoveryConversationDto(" Group ", "g_1", " ", memberCount = 2, participation = " Member "),
                ),
            )
        }
        /**
         * names gets the cursor, so a test can return a different page for each cursor.
         */
        override fun searchDisplayNames(query: String, cursor: String?) = names(cursor).also { calls += "names:$query:$cursor" }
        override fun joinGroup(groupId: String) { calls += "join:$groupId"; joinFailure?.let { throw it } }
        override fun subscribeChannel(channelId: String) { calls += "subscribe:$channelId"; joinFailure?.let { throw it } }
    }

    private val gateway = FakeGateway()
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * calls list and the default lambdas.
     */
    private val repository = DiscoveryRepository(gateway)

    @Test
    fun queriesAreClassifiedAsPrivateHandlesIdsOrNames() {
        // Treated as private: e-mail shapes, including one with a full-width at sign; a one-letter
        // handle or a handle with a space; and phone-like text with an ASCII or full-width plus or
        // grouped digits, even inside a phrase.
        for (query in listOf("ann@example.com", "@a", "@ann smith", "ann＠example.com", "+7 999", "＋1", "8 (999) 123-45-67", "call +7 9")) {
            assertTrue(query, isPrivateDiscoveryQuery(query))
        }
        // Not private: a plain word, a well-formed handle, letters mixed with digits, a prefixed
        // id and a two-word name.
        for (query in listOf("ann", "@ann_1", "r2d2", "usr_abc", "Ann Lee")) {
            assertFalse(query, isPrivateDiscoveryQuery(query))
        }

        // A private query looks up users only; a handle or id also searches conversations; a plain phrase only conversations.
        assertEquals(listOf("usr_a"), repository.search(" ann@example.com ").map { it.id })
        // The query is trimmed before it reaches the gateway, and no conversation search is made
        // for it.
        assertEquals(listOf("users:ann@example.com"), gateway.calls)
        gateway.calls.clear()
        val found = repository.search("@ann_1")
        // Users are searched before conversations, and conversations use type all.
        assertEquals(listOf("users:@ann_1", "conversations:@ann_1:all"), gateway.calls)
        // User rows come first, then the group ahead of the channel. The bot row is absent.
        assertEquals(listOf(DiscoveryKind.User, DiscoveryKind.Group, DiscoveryKind.Channel), found.map { it.kind })
        assertEquals(listOf("usr_a", "g_1", "ch_1"), found.map { it.id })
        // The blank group title falls back to its id g_1, and the channel's member count of -3 is
        // shown as 0 subscribers.
        assertEquals(listOf("g_1", "0 subscribers"), listOf(found[1].displayName, found[2].secondaryLabel))
        // The padded " Member " participation still counts as membership, so the group cannot be
        // joined. The channel with none can be subscribed.
        assertEquals(listOf(false, true), listOf(found[1].canJoinOrSubscribe, found[2].canJoinOrSubscribe))
        gateway.calls.clear()
        repository.search("usr_x")
        repository.search("Ann Lee")
        assertEquals(listOf("users:usr_x", "conversations:usr_x:all", "conversations:Ann Lee:all"), gateway.calls)

        // A rejected user query still lets conversations be found; other errors reach the caller.
        gateway.users = { throw GatewayError(400, "invalid_request", "") }
        // User rows are dropped, and the conversation rows keep their order.
        assertEquals(listOf("g_1", "ch_1"), repository.search("ann").map { it.id })
        gateway.users = { throw GatewayError(500, "internal_error", "") }
        assertThrows(GatewayError::class.java) { repository.search("ann") }
        // A whitespace-only query is rejected with an exception rather than sent.
        assertThrows(IllegalArgumentException::class.java) { repository.search("   ") }
    }

    @Test
    fun displayNamePagesNeedAValidQueryAndAnAdvancingCursor() {
        // Each gives an empty page: a single letter (" b " once trimmed), an e-mail-like string
        // and two phone-like strings.
        for (query in listOf("a", " b ", "ann@x", "+7999", "8 999 123")) {
            assertEquals(query, DiscoveryRepository.Page(emptyList()), repository.searchDisplayNames(query, null))
        }
        // None of those queries reached the gateway.
        assertTrue(gateway.calls.isEmpty())

        // Page one (null cursor) returns usr_first with next cursor c1. Any later page returns
        // usr_<cursor> with no cursor, which ends paging.
        gateway.names = { cursor -> DiscoverySearchResponse(listOf(user("usr_${cursor ?: "first"}")), if (cursor == null) "c1" else null) }
        val first = repository.searchDisplayNames(" Ann ", null)
        assertEquals(listOf("usr_first") to "c1", first.entries.map { it.id } to first.nextCursor)
        val second = repository.searchDisplayNames("Ann", "c1")
        assertEquals(listOf("usr_c1") to null, second.entries.map { it.id } to second.nextCursor)
        // The padded " Ann " was trimmed before the first call.
        assertEquals(listOf("names:Ann:null", "names:Ann:c1"), gateway.calls)

        // Each reply is refused: a next cursor equal to the c1 just sent, a cursor on an empty
        // page, an empty cursor, and a cursor 225 characters long.
        for (bad in listOf(DiscoverySearchResponse(listOf(user("usr_x")), "c1"), DiscoverySearchResponse(emptyList(), "c2"),
            DiscoverySearchResponse(listOf(user("usr_x")), ""), DiscoverySearchResponse(listOf(user("usr_x")), "c".repeat(225)))) {
            gateway.names = { bad }
            assertThrows(IllegalArgumentException::class.java) { repository.searchDisplayNames("Ann", "c1") }
        }
    }

    @Test
    fun joinAndSubscribeCheckIdsAndMapErrors() {
        // An id with a slash, or a blank id, becomes a Validation result rather than an exception.
        assertEquals(DiscoveryActionResult.Failed(ConversationError.Validation), repository.joinGroup("g/1"))
        assertEquals(DiscoveryActionResult.Failed(ConversationError.Validation), repository.subscribeChannel(" "))
        // Invalid ids never reached the gateway.
        assertTrue(gateway.calls.isEmpty())
        // The id is trimmed before the call, and Joined carries the trimmed id.
        assertEquals(DiscoveryActionResult.Joined("g_1"), repository.joinGroup(" g_1 "))
        // 409 already_member maps to Duplicate. joinFailure also makes subscribe throw.
        gateway.joinFailure = GatewayError(409, "already_member", "")
        assertEquals(DiscoveryActionResult.Failed(ConversationError.Duplicate), repository.subscribeChannel("ch_1"))
        gateway.joinFailure = GatewayError(404, "not_found", "")
        assertEquals(DiscoveryActionResult.Failed(ConversationError.NotFound), repository.joinGroup("g_2"))
        // Failed calls still appear because the double throws only after recording them.
        assertEquals(listOf("join:g_1", "subscribe:ch_1", "join:g_2"), gateway.calls)
    }

    @Test
    fun aMissingPeopleRouteFallsBackToTheGetRouteForPublicQueriesOnly() {
        val server = MockWebServer()
        server.start()
        try {
            // Real HTTP stack pointed at the server root, with a constant token supplier.
            val discovery = GatewayDiscoveryGateway(
                GatewayApi(GatewayHttpClient(server.url("/").toString(), AuthInterceptor { "token" })),
            )
            val found = """{"results":[{"kind":"user","user_id":"usr_a","display_name":"Ann"}]}"""
            // Queue order matters: the 404 answers the POST and the next response answers the GET
            // fallback.
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"not_found"}"""))
            server.enqueue(MockResponse().setBody(found))
            // A 404 whose error is not_found counts as a missing route. The public handle query is
            // retried as GET, with @ encoded as %40.
            assertEquals(listOf("usr_a"), discovery.searchUsers("@ann_1").results.map { (it as DiscoveryUserDto).userId })
            assertEquals("POST /v1/discovery/users", server.takeRequest().let { "${it.method} ${it.path}" })
            assertEquals("GET /v1/discovery/users?q=%40ann_1", server.takeRequest().let { "${it.method} ${it.path}" })

            // A 405 also triggers the fallback.
            server.enqueue(MockResponse().setResponseCode(405).setBody("""{"error":"method_not_allowed"}"""))
            server.enqueue(MockResponse().setBody(found))
            assertEquals(1, discovery.searchUsers("ann").results.size)
            // Discards the POST so that the next take is the GET.
            server.takeRequest()
            assertEquals("GET", server.takeRequest().method)

            // A private query never goes out in a URL; other errors are not a missing route.
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"not_found"}"""))
            // The 404 is used up by the POST, and a private query returns empty results without a
            // GET.
            assertTrue(discovery.searchUsers("ann@example.com").results.isEmpty())
            server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error":"user_not_found"}"""))
            // A 404 with another error code is not a missing route, so it is thrown.
            assertThrows(GatewayError::class.java) { discovery.searchUsers("ann") }
            server.enqueue(MockResponse().setResponseCode(500))
            assertThrows(GatewayError::class.java) { discovery.searchUsers("ann") }
            // The last three requests are all POSTs, so no fallback ran for them.
            assertEquals(List(3) { "POST" }, List(3) { server.takeRequest().method })
            // 2 + 2 + 3 = 7 requests in total.
            assertEquals(7, server.requestCount)
        } finally {
            server.shutdown()
        }
    }

    private companion object {
        /**
         * Builds a user row with kind user and the given id. The display name is always the same.
         */
        fun user(id: String) = DiscoveryUserDto("user", id, "Ann")
    }
}
