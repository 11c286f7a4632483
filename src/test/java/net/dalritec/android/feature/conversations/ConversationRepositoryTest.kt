/*
 * Tests ConversationRepository against FakeGateway, an in-memory ConversationGateway, and a
 * ConversationListCache kept in a temporary directory. FakeGateway appends one string per call to
 * calls and checks its failure field before answering. It builds conversation ids from the
 * request, so tests can read back what was sent, and it serves list pages from a queue in order.
 * The repository and the cache both read the current owner from a mutable field, so a test can
 * switch accounts partway through. The tests cover input rules, generated ids, participant
 * resolution, error mapping, list-item mapping and the per-account cache of the first page.
 */
package net.dalritec.android.feature.conversations

import java.io.File
import java.nio.file.Files
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.accountCacheKey
import net.dalritec.android.core.model.ChannelSubscriberMutationResponse
import net.dalritec.android.core.model.ConversationLifecycleResponse
import net.dalritec.android.core.model.ConversationListResponse
import net.dalritec.android.core.model.ConversationMembershipDto
import net.dalritec.android.core.model.ConversationSummaryDto
import net.dalritec.android.core.model.CreateChannelConversationRequest
import net.dalritec.android.core.model.CreateChannelConversationResponse
import net.dalritec.android.core.model.CreateDirectConversationResponse
import net.dalritec.android.core.model.CreateGroupConversationRequest
import net.dalritec.android.core.model.CreateGroupConversationResponse
import net.dalritec.android.core.model.CreateSecretConversationResponse
import net.dalritec.android.core.model.GroupMembershipMutationResponse
import net.dalritec.android.core.model.ResolveUserResponse
import net.dalritec.android.core.network.GatewayError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Records what the repository sends; answers with ids derived from the request. */
internal class FakeGateway : ConversationGateway {
    /**
     * One entry per gateway call, in call order, shaped as kind:argument. Tests compare this list
     * to prove which calls happened and which were skipped.
     */
    val calls = mutableListOf<String>()
    /**
     * Answers for resolveUserId; an identifier missing here makes it throw a 404 user_not_found.
     */
    val resolved = mutableMapOf<String, String>()
    /**
     * Each listConversations call takes the head of this queue; with nothing queued, removeFirst
     * throws NoSuchElementException.
     */
    val pages = ArrayDeque<ConversationListResponse>()
    var failure: Throwable? = null
    /**
     * Invoked before the failure check, so it runs even when the call then fails.
     */
    var onList: () -> Unit = {}
    var group: CreateGroupConversationRequest? = null
    var channel: CreateChannelConversationRequest? = null

    /**
     * Records before throwing, so a failed call still shows up in calls.
     */
    private fun record(call: String) {
        calls += call
        failure?.let { throw it }
    }

    override fun listConversations(
        limit: Int?,
        beforeCreatedAt: String?,
        beforeConversationId: String?,
        validateAccessToken: ((String?) -> Unit)?,
    ): ConversationListResponse {
        onList()
        record("list:$beforeCreatedAt")
        return pages.removeFirst()
    }

    override fun resolveUserId(identifier: String, validateAccessToken: ((String?) -> Unit)?): ResolveUserResponse {
        record("resolve:$identifier")
        return ResolveUserResponse(resolved[identifier] ?: throw GatewayError(404, "user_not_found", ""))
    }

    /**
     * Strips the usr_ prefix from the peer id, so a peer usr_x opens dm_x.
     */
    override fun createDirectConversation(peerUserId: String, validateAccessToken: ((String?) -> Unit)?) =
        CreateDirectConversationResponse("dm_${peerUserId.removePrefix("usr_")}").also { record("direct:$peerUserId") }

    override fun createSecretConversation(peerUserId: String) =
        CreateSecretConversationResponse("sec_1").also { record("secret:$peerUserId") }

    /**
     * Keeps the whole request, so tests can check the trimmed name, the description, the member
     * list and the chat id.
     */
    override fun createGroupConversation(request: CreateGroupConversationRequest, validateAccessToken: ((String?) -> Unit)?) =
        CreateGroupConversationResponse(request.chatId).also { record("group"); group = request }

    override fun createChannelConversation(request: CreateChannelConversationRequest) =
        CreateChannelConversationResponse(request.channelId).also { record("channel"); channel = request }

    override fun addGroupMember(groupId: String, userId: String, validateAccessToken: ((String?) -> Unit)?) =
        GroupMembershipMutationResponse(groupId).also { record("add:$groupId:$userId") }

    /**
     * Throws UnsupportedOperationException if reached, as do the remaining overrides below.
     */
    override fun removeGroupMember(groupId: String, userId: String, validateAccessToken: ((String?) -> Unit)?) =
        throw UnsupportedOperationException()

    override fun addChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse =
        throw UnsupportedOperationException()

    override fun removeChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse =
        throw UnsupportedOperationException()

    override fun removeGroupConversation(groupId: String, validateAccessToken: ((String?) -> Unit)?): ConversationLifecycleResponse =
        throw UnsupportedOperationException()

    override fun closeGroupConversation(groupId: String, validateAccessToken: ((String?) -> Unit)?): ConversationLifecycleResponse =
        throw UnsupportedOperationException()

    override fun removeChannelConversation(channelId: String): ConversationLifecycleResponse =
        throw UnsupportedOperationException()

    override fun closeChannelConversation(channelId: String): ConversationLifecycleResponse =
        throw UnsupportedOperationException()
}

class ConversationRepositoryTest {
    private val gateway = FakeGateway()
    /**
     * A fresh temporary directory per test instance keeps cache files from one test out of the
     * next.
     */
    private val dir: File = Files.createTempDirectory("conversations").toFile()
    private val binaryCache = LocalBinaryCache(dir)
    /**
     * Mutable, so tests can change the account the cache and repository see without rebuilding
     * either.
     */
    private var owner = "usr_me"
    private val listCache = ConversationListCache(binaryCache, { owner })
    private val repository = ConversationRepository(gateway, { owner }, conversationListCache = listCache)

    private val invalid = ConversationActionResult.Failed(ConversationError.Validation)

    @Test
    fun groupAndChannelNameAndDescriptionRules() {
        // Rejected here: a blank name, a name with a space, a 33-character name, a description
        // with a line break, and a 281-character description.
        assertEquals(invalid, repository.createGroup("  ", "", listOf("usr_b")))
        assertEquals(invalid, repository.createGroup("two words", "", listOf("usr_b")))
        assertEquals(invalid, repository.createGroup("x".repeat(33), "", listOf("usr_b")))
        assertEquals(invalid, repository.createChannel("news", "first\nsecond", listOf("usr_b")))
        assertEquals(invalid, repository.createChannel("news", "d".repeat(281), listOf("usr_b")))
        // All of these fail before any gateway call.
        assertEquals(emptyList<String>(), gateway.calls)

        // Names and descriptions are trimmed before they are sent; the limits are inclusive.
        assertTrue(repository.createGroup("  ${"x".repeat(32)} ", "  Weekly sync ", listOf("usr_b")) is ConversationActionResult.Opened)
        // The padded 32-character name was accepted and sent trimmed.
        assertEquals("x".repeat(32), gateway.group?.name)
        assertEquals("Weekly sync", gateway.group?.description)
        assertTrue(repository.createChannel("news", "d".repeat(280), listOf("usr_b")) is ConversationActionResult.Opened)
        assertEquals("d".repeat(280), gateway.channel?.description)
    }

    @Test
    fun generatedIdsAreStableSlugsWithNameAndMembersHash() {
        // Neither member order nor name case changes the id. The slug is lower-cased, and the hash
        // part is the same for both orderings.
        assertEquals(ConversationActionResult.Opened("grp_team_33d90405"), repository.createGroup("Team", "", listOf("usr_b", "usr_a")))
        assertEquals(ConversationActionResult.Opened("grp_team_33d90405"), repository.createGroup("team", "", listOf("usr_a", "usr_b")))
        assertEquals("grp_team_33d90405", gateway.group?.chatId)
        // A name with no latin letters or digits falls back to "chat"; channels take the chn prefix.
        assertEquals(ConversationActionResult.Opened("grp_chat_ebadd7fa"), repository.createGroup("Команда", "", listOf("usr_a")))
        assertEquals(ConversationActionResult.Opened("chn_news_a7b3c4b8"), repository.createChannel("news", "", listOf("usr_a")))
        assertEquals("chn_news_a7b3c4b8", gateway.channel?.channelId)
        // Runs of other characters collapse to one underscore, edges are trimmed, the slug is cut to 24.
        val slugged = (repository.createGroup("--Team..Chat!", "", listOf("usr_a")) as ConversationActionResult.Opened).chatId
        assertTrue(slugged, slugged.matches(Regex("grp_team_chat_[0-9a-f]{8}")))
        // The 32-character name is cut to its first 24 characters, abcdefghijklmnopqrstuvwx,
        // before the hash is appended.
        val long = (repository.createGroup("abcdefghijklmnopqrstuvwxyz012345", "", listOf("usr_a")) as ConversationActionResult.Opened).chatId
        assertTrue(long, long.matches(Regex("grp_abcdefghijklmnopqrstuvwx_[0-9a-f]{8}")))
    }

    @Test
    fun participantsAreTrimmedResolvedDeduplicatedAndSorted() {
        gateway.resolved["bob@example.com"] = "usr_c"
        gateway.resolved["@b"] = "usr_b"
        // Trace: " usr_b " trims to usr_b and usr_a stays. The second usr_b and the empty entry
        // drop out. The two non-canonical identifiers are resolved in input order to usr_c and
        // usr_b. The set then sorts to usr_a, usr_b, usr_c.
        repository.createGroup("Team", "", listOf(" usr_b ", "usr_a", "usr_b", "", "bob@example.com", "@b"))
        assertEquals(listOf("resolve:bob@example.com", "resolve:@b", "group"), gateway.calls)
        assertEquals(listOf("usr_a", "usr_b", "usr_c"), gateway.group?.memberUserIds)
        // The suffix differs from the earlier two-member Team group because the member list
        // differs.
        assertEquals("grp_team_4e828f6d", gateway.group?.chatId)

        gateway.calls.clear()
        // The resolver answers with a non-canonical id, which must be refused rather than sent.
        gateway.resolved["bob"] = "bob"
        // Blanks alone leave no members, and a slash makes an id invalid without a lookup; both
        // fail before any call.
        assertEquals(invalid, repository.createGroup("Team", "", listOf(" ", "")))
        assertEquals(invalid, repository.createGroup("Team", "", listOf("usr_a/b")))
        assertEquals(invalid, repository.createChannel("news", "", listOf("bob")))
        // Only the non-canonical answer was asked for; nothing was created.
        assertEquals(listOf("resolve:bob"), gateway.calls)
    }

    @Test
    fun gatewayAndValidationErrorsMapToConversationErrors() {
        // Feeds a bare code through mapConversationError with a fixed status.
        fun code(value: String) = mapConversationError(GatewayError(400, value, ""))
        // Codes are trimmed and compared without regard to case, so the padded, mixed-case
        // Already_Member still maps to Duplicate.
        assertEquals(ConversationError.Duplicate, code(" Already_Member "))
        assertEquals(ConversationError.Duplicate, code("contact_already_exists"))
        assertEquals(ConversationError.NotFound, code("user_not_found"))
        assertEquals(ConversationError.NotFound, code("not_found"))
        assertEquals(ConversationError.Unauthorized, code("unauthorized"))
        assertEquals(ConversationError.Forbidden, code("forbidden"))
        assertEquals(ConversationError.Validation, code("invalid_user_id"))
        assertEquals(ConversationError.Conflict, code("conflict"))
        // A code outside the mapped set, such as conversation_closed, falls back to RequestFailed.
        assertEquals(ConversationError.RequestFailed, code("conversation_closed"))
        // Exceptions other than GatewayError map by type: IllegalArgumentException to Validation,
        // IllegalStateException to RequestFailed.
        assertEquals(ConversationError.Validation, mapConversationError(IllegalArgumentException()))
        assertEquals(ConversationError.RequestFailed, mapConversationError(IllegalStateException()))

        // Actions never throw: a gateway failure comes back as Failed with the mapped error.
        gateway.failure = GatewayError(409, "already_member", "")
        assertEquals(ConversationActionResult.Failed(ConversationError.Duplicate), repository.addGroupMember("grp_1", "usr_b"))
        gateway.failure = null
        // Under an account scope the owner can't add themselves and a handle is not looked up.
        val scope = repository.captureScope()
        assertEquals(invalid, repository.addGroupMember("grp_1", "usr_me", scope))
        assertEquals(invalid, repository.addGroupMember("grp_1", "bob", scope))
        // Only the earlier failing add reached the gateway; both scoped attempts stopped at
        // validation.
        assertEquals(listOf("add:grp_1:usr_b"), gateway.calls)
    }

    @Test
    fun directChatResolvesIdentifiersButSendsCanonicalIdsAsGiven() {
        // A canonical id is trimmed and sent straight to createDirectConversation, with no resolve
        // call.
        assertEquals(ConversationActionResult.Opened("dm_bob"), repository.openDirectConversation(" usr_bob "))
        assertEquals(listOf("direct:usr_bob"), gateway.calls)

        gateway.calls.clear()
        gateway.resolved["bob@example.com"] = "usr_bob"
        gateway.resolved["bob"] = "bob"
        assertEquals(ConversationActionResult.Opened("dm_bob"), repository.openDirectConversation("bob@example.com"))
        assertEquals(invalid, repository.openDirectConversation("bob"))
        // An identifier absent from resolved makes the fake throw 404 user_not_found, which maps
        // to NotFound.
        assertEquals(ConversationActionResult.Failed(ConversationError.NotFound), repository.openDirectConversation("nobody"))
        assertEquals(invalid, repository.openDirectConversation("   "))
        // A space inside the id makes it invalid, and the call list shows it was not even
        // resolved.
        assertEquals(invalid, repository.openDirectConversation("usr_ bob"))
        assertEquals(listOf("resolve:bob@example.com", "direct:usr_bob", "resolve:bob", "resolve:nobody"), gateway.calls)

        // The thread path takes canonical ids only.
        gateway.calls.clear()
        val scope = repository.captureScope()
        // openDirectThread returns a Result; a non-canonical identifier fails without any gateway
        // call.
        assertTrue(repository.openDirectThread("bob@example.com", "Bob", null, emptyList(), scope).isFailure)
        val opened = repository.openDirectThread("usr_bob", " usr_bob ", null, emptyList(), scope).getOrThrow()
        assertEquals("dm_bob", opened.id)
        // The canonical peer id both opens the chat and becomes the avatar user.
        assertEquals("usr_bob", opened.avatarUserId)
        assertEquals(listOf("direct:usr_bob"), gateway.calls)
    }

    @Test
    fun summariesMapToListItemsForTheActor() {
        gateway.pages += ConversationListResponse(
            listOf(
                summary("grp_1", "group", name = " Team ", description = "Weekly sync", owner = "usr_me", unread = 3),
                summary("grp_2", "group", name = "Team", owner = "usr_other", state = " Closed "),
                summary("dm_1", "direct", a = "usr_me", b = "usr_bob", unread = -2),
                summary("x_1", "bot", a = "usr_bob", b = "usr_me"),
            ),
        )
        val items = repository.listConversations().items
        // grp_1 has a description, which becomes its title while its trimmed name moves to the
        // secondary label. grp_2 has no description, so its name is the title and "group" the
        // label. The direct and bot rows get empty titles here.
        assertEquals(listOf("Weekly sync", "Team", "", ""), items.map { it.title })
        assertEquals(listOf("Team", "group", "", ""), items.map { it.secondaryLabel })
        // Only grp_1 is owned by the actor usr_me, so only it may manage its lifecycle.
        assertEquals(listOf(true, false, false, false), items.map { it.canManageLifecycle })
        // The state is trimmed and lower-cased, and a missing state reads as active.
        assertEquals(listOf("active", "closed", "active", "active"), items.map { it.lifecycleState })
        // Negative unread counts are clamped to zero, and missing counts read as zero.
        assertEquals(listOf(3, 0, 0, 0), items.map { it.unreadCount })
        // For a two-party chat the avatar user is the participant who is not the actor, on either
        // side.
        assertEquals(listOf(null, null, "usr_bob", "usr_bob"), items.map { it.avatarUserId })
        // The unknown type bot is read as Direct.
        assertEquals(ConversationKind.Direct, items[3].kind)
    }

    @Test
    fun listCacheRoundTripKeepsTheFirstPagePerAccount() {
        gateway.pages += ConversationListResponse(
            listOf(
                summary("grp_1", "group", name = "Team", owner = "usr_me", unread = 2, latest = 9, read = 7),
                summary("sec_1", "secret", a = "usr_me", b = "usr_bob"),
            ),
            nextBeforeCreatedAt = "2024-01-01T00:00:00Z",
            nextBeforeConversationId = "sec_1",
        )
        val first = repository.listConversations()
        assertEquals(first, repository.loadCachedConversations())
        assertEquals(2, first.items.size)
        // The opening unread range runs from read + 1 to latest: read 7 and latest 9 give 8..9.
        assertEquals(8L..9L, repository.loadCachedConversations()?.items?.first()?.openingUnreadRange())

        // A later page is returned but doesn't replace the cached first page.
        gateway.pages += ConversationListResponse(listOf(summary("dm_9", "direct", a = "usr_me", b = "usr_x")))
        // Passing a cursor fetches a later page, and that page is not written to the cache.
        repository.listConversations(beforeCreatedAt = "2024-01-01T00:00:00Z", beforeConversationId = "sec_1")
        assertEquals(first, repository.loadCachedConversations())

        // The preview is not stored; another account reads nothing; anonymous owners are not cached.
        listCache.write(first.copy(items = first.items.map { it.copy(messagePreview = ConversationMessagePreview("hi", null, true, false, null)) }))
        assertNull(listCache.read()?.items?.first()?.messagePreview)
        owner = "usr_other"
        assertNull(repository.loadCachedConversations())
        // The owner anonymous counts as no account, so write stores nothing and read finds
        // nothing.
        owner = "anonymous"
        listCache.write(first)
        assertNull(listCache.read())

        // Stored records are read leniently: unknown kinds become Direct, negative counts 0; a bad id drops the list.
        val item = """{"id":"ID","kind":"KIND","title":"t","secondaryLabel":"","avatarAssetId":null,"avatarUrl":null,""" +
            """"avatarUserId":null,"unreadCount":-3,"updatedAt":"","lifecycleState":"active","canManageLifecycle":false,"memberships":[]}"""
        // Writes raw JSON under the account key that listCache.read("usr_me") looks up, skipping
        // the cache's own writer.
        fun store(vararg items: String) = binaryCache.write(
            accountCacheKey("usr_me", "conversation-list"),
            """{"items":[${items.joinToString(",")}],"nextBeforeCreatedAt":null,"nextBeforeConversationId":null}""".encodeToByteArray(),
            null,
        )
        store(item.replace("ID", "dm_1").replace("KIND", "Bot"))
        val lenient = listCache.read("usr_me")!!.items.single()
        assertEquals(ConversationKind.Direct, lenient.kind)
        assertEquals(0, lenient.unreadCount)
        // A single row with a slash in its id makes the whole list read as null; the bad row is
        // not simply skipped.
        store(item.replace("ID", "dm_1").replace("KIND", "Group"), item.replace("ID", "a/b").replace("KIND", "Group"))
        assertNull(listCache.read("usr_me"))
    }
}

/**
 * Builds a ConversationSummaryDto with a fixed creation time. When an owner is given, it is also
 * set as ownerUserId and becomes the only membership, with the admin role.
 */
internal fun summary(
    id: String,
    type: String,
    name: String? = null,
    description: String? = null,
    owner: String? = null,
    a: String? = null,
    b: String? = null,
    unread: Int? = null,
    state: String? = null,
    latest: Long? = null,
    read: Long? = null,
) = ConversationSummaryDto(
    chatId = id,
    type = type,
    name = name,
    description = description,
    participantAUserId = a,
    participantBUserId = b,
    latestSequence = latest,
    readSequence = read,
    unreadCount = unread,
    ownerUserId = owner,
    lifecycleState = state,
    createdAt = "2024-01-02T10:00:00Z",
    memberships = listOfNotNull(owner?.let { ConversationMembershipDto(it, "admin") }),
)
