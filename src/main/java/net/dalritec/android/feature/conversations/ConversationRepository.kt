/*
 * Wraps a conversation gateway with per-account scoping, caching and result mapping for the
 * conversation list and for conversation actions. Reads capture an AccountCacheScope, bracket
 * gateway and cache calls with requireCurrent checks, and turn each ConversationSummaryDto into a
 * ConversationListItem. They then attach a matching cached thread preview and can enrich direct
 * items with public profiles. Only the first, uncursored list page is written back to the list
 * cache. Mutations run through action, which turns the returned identifier into Opened and any
 * thrown error into Failed; public overloads that pass a null scope run no scope checks and hand
 * the gateway no token validator.
 */
package net.dalritec.android.feature.conversations

import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.captureAccountCacheScope
import net.dalritec.android.core.model.ConversationListResponse
import net.dalritec.android.core.model.ConversationSummaryDto
import net.dalritec.android.core.model.CreateChannelConversationRequest
import net.dalritec.android.core.model.CreateGroupConversationRequest
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.ui.parseTimestampInstant
import net.dalritec.android.feature.profile.PublicUserProfile
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadStateCache

/**
 * Loads, caches and mutates the signed-in account's conversations through [ConversationGateway].
 * Every scoped operation re-checks that its [AccountCacheScope] is still current.
 */
class ConversationRepository internal constructor(
    private val gateway: ConversationGateway,
    private val currentUserId: () -> String,
    private val publicProfileLookup: (String) -> PublicUserProfile? = { null },
    private val conversationListCache: ConversationListCache? = null,
    private val accessTokenProvider: (() -> String?)? = null,
    private val sessionGeneration: (() -> Long)? = null,
    private val threadStateCache: ThreadStateCache? = null,
    private val readSessionState: (() -> SessionState)? = null,
) {
    // Each call captures a new scope. Multi-step operations capture once and pass that scope down,
    // so every step is checked against the same one.
    internal fun captureScope(): AccountCacheScope = captureAccountCacheScope(
        cacheOwnerId = currentUserId,
        accessTokenProvider = accessTokenProvider,
        sessionGeneration = sessionGeneration,
        readSessionState = readSessionState,
    )

    /**
     * Synchronous read of the current account's cached list. Returns null when nothing is cached
     * or the read fails.
     */
    fun loadCachedConversations(): ConversationListState? = runCatching {
        // Any exception from capturing the scope, a scope check or the cache read is swallowed by
        // runCatching and surfaces as null, which callers cannot tell apart from an empty cache.
        loadCachedConversations(captureScope())
    }.getOrNull()

    internal fun loadCachedConversations(scope: AccountCacheScope): ConversationListState? {
        scope.requireCurrent()
        // With no list cache configured this is null, and the method returns null.
        val cached = conversationListCache?.read(scope.ownerId)
        // Each stored item goes through withCachedPreview. That replaces its preview only when the
        // thread cache holds one matching the item's latest sequence and update time; otherwise
        // the stored item is kept as it was.
        val result = cached?.copy(
            items = cached.items.map { item -> item.withCachedPreview(scope) },
        )
        // The check is repeated after the read, bracketing it the same way as the other scoped
        // reads in this class.
        scope.requireCurrent()
        return result
    }

    internal fun loadCachedNotificationConversation(
        chatId: String,
        scope: AccountCacheScope,
    ): ConversationListItem? {
        scope.requireCurrent()
        // Matches by exact id among the cached items. Unlike loadCachedConversations, it returns
        // the item without attaching a cached thread preview, and it returns null when there is no
        // cache, no entry or no match.
        val item = conversationListCache
            ?.read(scope.ownerId)
            ?.items
            ?.firstOrNull { candidate -> candidate.id == chatId }
        scope.requireCurrent()
        return item
    }

    // Captures one scope and uses it for the fetch, the profile hydration and the cache write, so
    // all three steps are checked against the same account.
    fun listConversations(
        limit: Int = DefaultConversationLimit,
        beforeCreatedAt: String? = null,
        beforeConversationId: String? = null,
    ): ConversationListState {
        val scope = captureScope()
        val state = loadConversationPage(
            scope = scope,
            limit = limit,
            beforeCreatedAt = beforeCreatedAt,
            beforeConversationId = beforeConversationId,
        )
        val profiled = hydrateConversationProfiles(state, scope)
        // Only the uncursored first page is cached. A page fetched with either cursor set is
        // returned without overwriting the cached list, so the cache keeps holding the newest
        // page.
        if (beforeCreatedAt == null && beforeConversationId == null) {
            writeCachedConversations(profiled, scope)
        }
        return profiled
    }

    /**
     * Fetches exactly one conversation page. It does NOT call [hydrateConversationProfiles];
     * profile enrichment is left to the caller.
     */
    internal fun loadConversationPage(
        scope: AccountCacheScope,
        limit: Int = DefaultConversationLimit,
        beforeCreatedAt: String? = null,
        beforeConversationId: String? = null,
    ): ConversationListState {
        val response = listScopedConversations(
            scope = scope,
            limit = limit,
            beforeCreatedAt = beforeCreatedAt,
            beforeConversationId = beforeConversationId,
        )
        // Each summary is mapped with the scope's owner as the acting user, then given a cached
        // preview if one matches. The next cursors are copied through unchanged and are null when
        // the server reports none.
        val state = ConversationListState(
            items = response.conversations.map { it.toListItem(scope.ownerId).withCachedPreview(scope) },
            nextBeforeCreatedAt = response.nextBeforeCreatedAt,
            nextBeforeConversationId = response.nextBeforeConversationId,
        )
        scope.requireCurrent()
        return state
    }

    private fun listScopedConversations(
        scope: AccountCacheScope,
        limit: Int,
        beforeCreatedAt: String?,
        beforeConversationId: String?,
    ): ConversationListResponse {
        scope.requireCurrent()
        // The trailing lambda gives the gateway a validator that checks an access token against
        // this scope.
        val response = gateway.listConversations(
            limit = limit,
            beforeCreatedAt = beforeCreatedAt,
            beforeConversationId = beforeConversationId,
        ) { scope.requireAccessToken(it) }
        scope.requireCurrent()
        return response
    }

    /** Targeted live lookup of a group conversation for management. */
    internal suspend fun findGroupForManagement(
        groupId: String,
        scope: AccountCacheScope,
    ): ConversationListItem? {
        // Only summaries whose type parses to Group match; a chat with the same id but another
        // kind is treated as not found.
        return findConversation(groupId, scope) { it == ConversationKind.Group }
    }

    /** Targeted live lookup of a notification's conversation, of any known kind. */
    internal suspend fun findNotificationConversation(
        chatId: String,
        scope: AccountCacheScope,
        maxPages: Int? = null,
    ): ConversationListItem? = findConversation(chatId, scope, maxPages) { true }

    // Pages through the live list with the default page size. It stops when an item with the given
    // id and an accepted kind appears, when maxPages pages have been read, when the server gives
    // no complete cursor, or when a cursor repeats. The result comes straight from toListItem,
    // without cached preview or profile enrichment.
    private suspend fun findConversation(
        chatId: String,
        scope: AccountCacheScope,
        maxPages: Int? = null,
        matchesKind: (ConversationKind) -> Boolean,
    ): ConversationListItem? {
        var cursor: Pair<String, String>? = null
        // Remembers every cursor already followed. The loop condition fails when add returns
        // false, so a server that keeps returning the same cursor ends the search instead of
        // looping forever.
        val visitedCursors = linkedSetOf<Pair<String, String>>()
        var pagesLoaded = 0
        do {
            // Checked at the top of every iteration, so a cancelled caller stops before the next
            // network request rather than after scanning all pages.
            coroutineContext.ensureActive()
            val response = listScopedConversations(
                scope = scope,
                limit = DefaultConversationLimit,
                beforeCreatedAt = cursor?.first,
                beforeConversationId = cursor?.second,
            )
            // Unknown type strings parse to null, and null?.let yields null, so such summaries
            // never match even when the id does.
            val found = response.conversations.firstOrNull { summary ->
                summary.chatId == chatId &&
                    summary.type.toKnownConversationKind()?.let(matchesKind) == true
            }
            if (found != null) return found.toListItem(scope.ownerId)
            pagesLoaded += 1
            // With maxPages = 2 and no match, the first page sets pagesLoaded to 1 and the loop
            // continues; the second sets it to 2 and the method returns null. A null maxPages
            // means no page limit.
            if (maxPages != null && pagesLoaded >= maxPages) return null
            // A cursor needs both parts. If either next value is null, the list is treated as
            // exhausted and the search returns null.
            val nextCursor = response.nextBeforeCreatedAt?.let { createdAt ->
                response.nextBeforeConversationId?.let { conversationId ->
                    createdAt to conversationId
                }
            } ?: return null
            cursor = nextCursor
        } while (visitedCursors.add(nextCursor))
        return null
    }

    /**
     * Attaches the cached thread preview when it matches the summary's latest sequence and
     * update time; otherwise returns the item unchanged.
     */
    private fun ConversationListItem.withCachedPreview(
        scope: AccountCacheScope,
    ): ConversationListItem {
        val cache = threadStateCache ?: return this
        // A missing or non-positive latest sequence leaves nothing to match against, so, for
        // example, latestSequence 0 returns the item untouched.
        val sequence = latestSequence?.takeIf { it > 0 } ?: return this
        val threadKind = when (kind) {
            ConversationKind.Direct -> ThreadConversationKind.Direct
            ConversationKind.Group -> ThreadConversationKind.Group
            ConversationKind.Channel -> ThreadConversationKind.Channel
            // Secret conversations never get a cached preview.
            ConversationKind.Secret -> return this
        }
        // The scope is checked just before the thread cache is read under the owner id.
        scope.requireCurrent()
        // If updatedAt is null or parses to null, no preview is attached.
        val summaryUpdatedAt = updatedAt?.let(::parseTimestampInstant) ?: return this
        val cached = cache.readPreview(id, threadKind, scope.ownerId)
            ?: return this
        // Both the sequence and the parsed update time must be equal. Comparing parsed values
        // rather than raw strings lets differently formatted timestamps that parse to the same
        // value still match.
        if (cached.sequence != sequence ||
            cached.updatedAt.let(::parseTimestampInstant) != summaryUpdatedAt
        ) return this
        // isOwn is recomputed from the cached sender against the scope owner rather than stored,
        // so it follows whichever account reads the preview.
        return copy(
            messagePreview = ConversationMessagePreview(
                text = cached.text,
                senderLabel = cached.senderLabel,
                isOwn = cached.senderUserId == scope.ownerId,
                deleted = cached.deleted,
                attachmentKind = cached.attachmentKind,
            ),
        )
    }

    // Looks up each distinct avatarUserId at most once per call, so ten direct chats with the same
    // user cause one lookup. Items without an avatarUserId, which toListItem sets only for direct
    // and secret chats, pass through unchanged.
    internal fun hydrateConversationProfiles(
        state: ConversationListState,
        scope: AccountCacheScope,
    ): ConversationListState {
        val profileCache = mutableMapOf<String, PublicUserProfile?>()
        return state.copy(
            items = state.items.map { item ->
                val targetUserId = item.avatarUserId ?: return@map item
                // The in check tests the key, not the value, so a lookup that returned null is
                // also remembered and is not repeated for later items with the same user.
                if (targetUserId !in profileCache) {
                    // The scope is checked before each new lookup and once more after the whole
                    // list is mapped.
                    scope.requireCurrent()
                    profileCache[targetUserId] = publicProfileLookup(targetUserId)
                }
                // A null profile keeps the item as it is; otherwise withPublicProfile produces the
                // enriched copy.
                profileCache[targetUserId]?.let { publicProfile ->
                    item.withPublicProfile(publicProfile)
                } ?: item
            },
        ).also { scope.requireCurrent() }
    }

    // When no list cache is configured, only the scope checks run. The write itself also receives
    // the scope.
    internal fun writeCachedConversations(
        state: ConversationListState,
        scope: AccountCacheScope,
    ) {
        scope.requireCurrent()
        conversationListCache?.write(state, scope)
        scope.requireCurrent()
    }

    /**
     * Resolves/creates the 1:1 room and returns its chat id.
     * Identifiers are resolved to the canonical user id first.
     */
    fun openDirectConversation(peerUserId: String): ConversationActionResult =
        action { createDirectConversation(peerUserId, captureScope()) }

    internal fun openDirectConversation(
        peerUserId: String,
        scope: AccountCacheScope,
    ): ConversationActionResult = action { createDirectConversation(peerUserId, scope) }

    /**
     * Resolves a peer identifier and materializes the visible direct conversation item in one scoped
     * operation.
     */
    internal fun openDirectThread(
        peerUserId: String,
        displayName: String,
        avatarUrl: String?,
        visibleConversations: List<ConversationListItem>,
        scope: AccountCacheScope,
    ): Result<ConversationListItem> = runCatching {
        // The whole body runs inside runCatching, so any failure, including a scope check, comes
        // back as a failed Result rather than a thrown exception.
        val canonical = peerUserId.requireCanonicalUserId(fieldName = "peer_user_id")
        val chatId = createDirectConversation(canonical, scope)
        // A visible item is reused only when the id, the Direct kind and the avatar user all
        // agree, so an item under the same id for a different peer is not reused.
        val existing = visibleConversations.firstOrNull { conversation ->
            conversation.id == chatId &&
                conversation.kind == ConversationKind.Direct &&
                conversation.avatarUserId == canonical
        }
        // For example, displayName "  Blue  " gives "Blue". A blank name, or one equal to the
        // canonical id, falls back to the existing item's title, or to an empty string when there
        // is none.
        val title = displayName.trim()
            .takeUnless { it.isEmpty() || it == canonical }
            ?: existing?.title.orEmpty()
        // When an item is reused, only its title and avatar change, and a null avatarUrl keeps the
        // existing one. Otherwise a minimal active direct item is built with zero unread count, no
        // memberships and an empty updatedAt.
        existing?.copy(
            title = title,
            avatarUrl = avatarUrl ?: existing.avatarUrl,
        ) ?: ConversationListItem(
            id = chatId,
            kind = ConversationKind.Direct,
            title = title,
            secondaryLabel = "",
            avatarAssetId = null,
            avatarUrl = avatarUrl,
            avatarUserId = canonical,
            unreadCount = 0,
            updatedAt = "",
            lifecycleState = "active",
            canManageLifecycle = false,
            memberships = emptyList(),
        )
    }

    private fun createDirectConversation(
        peerUserId: String,
        scope: AccountCacheScope,
    ): String {
        scope.requireCurrent()
        // Identifiers that do not already look canonical are resolved through the gateway, and the
        // scope's token validator applies to that lookup too.
        val canonical = peerUserId.resolveUserIdentifier(
            field = "peer_user_id",
            validateAccessToken = scope::requireAccessToken,
        )
        val response = gateway.createDirectConversation(canonical) { scope.requireAccessToken(it) }
        scope.requireCurrent()
        // Any id that requireIdentifier rejects becomes an exception, which the callers' action or
        // runCatching turns into a failure.
        return response.chatId.requireIdentifier(field = "chat_id")
    }

    fun openSecretConversation(peerUserId: String): ConversationActionResult = action {
        val canonical = peerUserId.resolveUserIdentifier(field = "peer_user_id")
        gateway.createSecretConversation(canonical).chatId
    }

    fun createGroup(
        name: String,
        description: String,
        participantUserIds: List<String>,
    ): ConversationActionResult = createGroup(name, description, participantUserIds, scope = null)

    internal fun createGroup(
        name: String,
        description: String,
        participantUserIds: List<String>,
        scope: AccountCacheScope?,
    ): ConversationActionResult = action {
        // With a null scope, as from the public overload, no scope check runs, participants
        // resolve without a token validator, and the gateway receives a null validator.
        scope?.requireCurrent()
        val normalizedName = normalizeConversationName(name)
        val normalizedDescription = normalizeConversationDescription(description)
        val normalizedParticipants = participantUserIds.resolveParticipantUserIds(scope)
        // The chat id is generated here from the prefix, the normalized name and the resolved
        // participants before the request. The returned chatId, not the generated one, becomes the
        // Opened value.
        gateway.createGroupConversation(
            CreateGroupConversationRequest(
                chatId = createGeneratedConversationId(
                    "grp",
                    normalizedName,
                    normalizedParticipants,
                ),
                name = normalizedName,
                description = normalizedDescription,
                memberUserIds = normalizedParticipants,
            ),
            scope?.let { it::requireAccessToken },
        ).chatId
    }

    fun createChannel(
        name: String,
        description: String,
        publisherUserIds: List<String>,
    ): ConversationActionResult = action {
        val normalizedName = normalizeConversationName(name)
        val normalizedDescription = normalizeConversationDescription(description)
        // Runs without a scope, so each publisher identifier is resolved through
        // resolveUserIdentifier with no token validator.
        val normalizedPublishers = publisherUserIds.resolveParticipantUserIds()
        gateway.createChannelConversation(
            CreateChannelConversationRequest(
                channelId = createGeneratedConversationId(
                    "chn",
                    normalizedName,
                    normalizedPublishers,
                ),
                name = normalizedName,
                description = normalizedDescription,
                publisherUserIds = normalizedPublishers,
            ),
        ).channelId
    }

    fun addGroupMember(groupId: String, userId: String): ConversationActionResult =
        addGroupMember(groupId, userId, scope = null)

    internal fun addGroupMember(
        groupId: String,
        userId: String,
        scope: AccountCacheScope?,
    ): ConversationActionResult = action {
        val normalizedGroupId = groupId.requireIdentifier(field = "group_id")
        scope?.requireCurrent()
        // A scoped call requires an already canonical id and does no lookup; an unscoped call
        // resolves the identifier through the gateway. When scope is null, scope?.ownerId is null
        // and never equals the non-null id, so the self-add check passes. A failed require becomes
        // Failed through action.
        val canonicalUserId = scope
            ?.let { userId.requireCanonicalUserId() }
            ?: userId.resolveUserIdentifier()
        // A scoped owner cannot add themselves.
        require(canonicalUserId != scope?.ownerId)
        gateway.addGroupMember(
            groupId = normalizedGroupId,
            userId = canonicalUserId,
            validateAccessToken = scope?.let { it::requireAccessToken },
        ).chatId
    }

    fun addChannelSubscriber(channelId: String, userId: String): ConversationActionResult = action {
        gateway.addChannelSubscriber(
            channelId = channelId.requireIdentifier(field = "channel_id"),
            userId = userId.resolveUserIdentifier(field = "user_id"),
        ).channelId
    }

    fun removeGroupMember(groupId: String, userId: String): ConversationActionResult =
        removeGroupMember(groupId, userId, scope = null)

    internal fun removeGroupMember(
        groupId: String,
        userId: String,
        scope: AccountCacheScope?,
    ): ConversationActionResult = action {
        // Unlike addGroupMember, the user id is only checked with requireIdentifier and is not
        // resolved, so it is sent as given after that check.
        gateway.removeGroupMember(
            groupId = groupId.requireIdentifier(field = "group_id"),
            userId = userId.requireIdentifier(field = "user_id"),
            validateAccessToken = scope?.let { it::requireAccessToken },
        ).chatId
    }

    fun removeChannelSubscriber(channelId: String, userId: String): ConversationActionResult =
        action {
            gateway.removeChannelSubscriber(
                channelId = channelId.requireIdentifier(field = "channel_id"),
                userId = userId.requireIdentifier(field = "user_id"),
            ).channelId
        }

    fun closeGroup(groupId: String): ConversationActionResult =
        closeGroup(groupId, scope = null)

    internal fun closeGroup(
        groupId: String,
        scope: AccountCacheScope?,
    ): ConversationActionResult = action {
        val postClose = gateway.closeGroupConversation(
            groupId = groupId.requireIdentifier(field = "group_id"),
            validateAccessToken = scope?.let { it::requireAccessToken },
        )
        // The response chatId may be null. In that case the trimmed input id is reported, for
        // example " g1 " yields "g1".
        postClose.chatId ?: groupId.trim()
    }

    fun removeGroup(groupId: String): ConversationActionResult =
        removeGroup(groupId, scope = null)

    internal fun removeGroup(
        groupId: String,
        scope: AccountCacheScope?,
    ): ConversationActionResult = action {
        val response = gateway.removeGroupConversation(
            groupId = groupId.requireIdentifier(field = "group_id"),
            validateAccessToken = scope?.let { it::requireAccessToken },
        )
        // Same fallback as closeGroup: a null chatId reports the trimmed input id.
        response.chatId ?: groupId.trim()
    }

    fun closeChannel(channelId: String): ConversationActionResult = action {
        val response = gateway.closeChannelConversation(channelId.requireIdentifier(field = "channel_id"))
        // Falls back to the trimmed input id when the response has no channelId.
        response.channelId ?: channelId.trim()
    }

    fun removeChannel(channelId: String): ConversationActionResult = action {
        val response = gateway.removeChannelConversation(channelId.requireIdentifier(field = "channel_id"))
        response.channelId ?: channelId.trim()
    }

    // Catches every Throwable from the block, so both failed require checks and gateway errors
    // reach the caller as Failed, carrying the value from mapConversationError.
    private fun action(block: () -> String): ConversationActionResult = try {
        ConversationActionResult.Opened(block())
    } catch (error: Throwable) {
        ConversationActionResult.Failed(mapConversationError(error))
    }

    /**
     * Resolves a participant identifier under the given account scope, validating the access
     * token through that scope.
     */
    internal fun resolveGroupParticipant(identifier: String, scope: AccountCacheScope): String {
        // Checks the scope on both sides of the lookup, as the list reads do, and passes the
        // scope's token check into any gateway resolution.
        scope.requireCurrent()
        val resolved = identifier.resolveUserIdentifier(
            validateAccessToken = scope::requireAccessToken,
        )
        scope.requireCurrent()
        return resolved
    }

    // Canonical-looking identifiers are returned as they are, with no request. Anything else is
    // resolved by the gateway, and the returned userId must itself pass requireCanonicalUserId, or
    // an exception is thrown.
    private fun String.resolveUserIdentifier(
        field: String = "user_id",
        validateAccessToken: ((String?) -> Unit)? = null,
    ): String = requireIdentifier(field).let { identifier ->
        if (looksLikeCanonicalUserId(identifier)) {
            identifier
        } else {
            gateway.resolveUserId(identifier, validateAccessToken)
                .userId
                .requireCanonicalUserId(field)
        }
    }

    // Identifiers are normalized before resolution, and the resolved ids are normalized again,
    // since different inputs may resolve to the same user.
    private fun List<String>.resolveParticipantUserIds(
        scope: AccountCacheScope? = null,
    ): List<String> = normalizeParticipantUserIds(normalizeParticipantIdentifiers(this)
        .map { participant ->
            if (scope == null) participant.resolveUserIdentifier()
            else resolveGroupParticipant(participant, scope)
        })

    private fun ConversationSummaryDto.toListItem(actorUserId: String): ConversationListItem {
        val conversationKind = type.toConversationKind()
        // The lifecycle state is trimmed and lowercased, so " Closed " becomes "closed"; null and
        // blank values become "active".
        val lifecycleState = lifecycleState
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.ifEmpty { "active" }
            ?: "active"
        val normalizedName = name.orEmpty().trim()
        val normalizedDescription = description.orEmpty().trim()
        // Uses the scope owner as the acting user to pick the other participant.
        val counterpartUserId = peerUserId(actorUserId)
        // Title and label rules: a group with name "Team" and description "Weekly sync" gets title
        // "Weekly sync" and label "Team"; with only the name it gets title "Team" and label
        // "group". Direct and secret chats get an empty title, and secret chats get the label
        // "secret".
        return ConversationListItem(
            id = chatId,
            kind = conversationKind,
            title = when (conversationKind) {
                ConversationKind.Direct,
                ConversationKind.Secret -> ""
                ConversationKind.Group, ConversationKind.Channel ->
                    normalizedDescription.ifEmpty { normalizedName }
            },
            secondaryLabel = when (conversationKind) {
                ConversationKind.Direct -> ""
                ConversationKind.Group, ConversationKind.Channel ->
                    if (normalizedDescription.isNotEmpty() && normalizedName.isNotEmpty()) {
                        normalizedName
                    } else {
                        conversationKind.name.lowercase(Locale.ROOT)
                    }
                ConversationKind.Secret -> "secret"
            },
            avatarAssetId = avatarAssetId?.trim()?.ifEmpty { null },
            avatarUrl = avatarUrl?.trim()?.ifEmpty { null },
            avatarUserId = counterpartUserId
                .takeIf {
                    // Only direct and secret chats with a known counterpart get an avatarUserId.
                    // Below, negative unread counts clamp to 0, and a blank updatedAt falls back
                    // to createdAt. canManageLifecycle needs an active state, a group or channel
                    // kind, and a trimmed owner id equal to the acting user.
                    it.isNotEmpty() &&
                        (
                            conversationKind == ConversationKind.Direct ||
                                conversationKind == ConversationKind.Secret
                        )
                },
            unreadCount = unreadCount?.coerceAtLeast(0) ?: 0,
            updatedAt = updatedAt?.trim()?.ifEmpty { null } ?: createdAt,
            lifecycleState = lifecycleState,
            canManageLifecycle = lifecycleState == "active" &&
                conversationKind.isCollaborative() &&
                ownerUserId?.trim() == actorUserId,
            memberships = memberships,
            latestSequence = latestSequence,
            readSequence = readSequence,
        )
    }

    // Returns the participant who is not the actor; for example, actor "u1" with A "u1" and B "u2"
    // gives "u2". If the actor is neither participant, A is returned, or B when A is empty.
    private fun ConversationSummaryDto.peerUserId(actorUserId: String): String {
        val participantA = participantAUserId.orEmpty().trim()
        val participantB = participantBUserId.orEmpty().trim()
        return when (actorUserId) {
            participantA -> participantB
            participantB -> participantA
            else -> participantA.ifEmpty { participantB }
        }
    }

    private fun ConversationKind.isCollaborative(): Boolean =
        this == ConversationKind.Group || this == ConversationKind.Channel

    // Unknown or blank type strings fall back to Direct for display, whereas findConversation uses
    // toKnownConversationKind and skips them.
    private fun String.toConversationKind(): ConversationKind =
        toKnownConversationKind() ?: ConversationKind.Direct

    // Matching is case-insensitive and ignores surrounding whitespace, so " Group " parses to
    // Group.
    private fun String.toKnownConversationKind(): ConversationKind? =
        when (trim().lowercase(Locale.ROOT)) {
            "direct" -> ConversationKind.Direct
            "secret" -> ConversationKind.Secret
            "group" -> ConversationKind.Group
            "channel" -> ConversationKind.Channel
            else -> null
        }

    companion object {
        /**
         * Page size for every findConversation request and the default for list reads.
         */
        private const val DefaultConversationLimit = 100
    }
}
