/*
 * Turns gateway discovery responses into DiscoveryEntry lists and wraps the join and subscribe
 * calls. search sends a user request only for certain query shapes; private queries return users
 * alone, while other queries append groups and then channels taken from one conversation search.
 * searchDisplayNames returns one cursor page of user results and checks that the returned cursor
 * moves forward. Join and subscribe turn any thrown error into a Failed result instead of
 * throwing.
 */
package net.dalritec.android.feature.discovery

import net.dalritec.android.core.model.DiscoveryConversationDto
import net.dalritec.android.core.model.DiscoveryResultDto
import net.dalritec.android.core.model.DiscoverySearchResponse
import net.dalritec.android.core.model.DiscoveryUserDto
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.feature.contacts.isSafePublicUsernameAlias
import net.dalritec.android.feature.conversations.mapConversationError
import net.dalritec.android.feature.conversations.requireIdentifier

class DiscoveryRepository(private val gateway: DiscoveryGateway) {
    fun searchDisplayNames(query: String, cursor: String?): Page {
        val normalized = query.trim()
        // These cases return an empty page without calling the gateway; for example " a " trims to
        // "a", which is too short.
        if (normalized.length < 2 || '@' in normalized || isPrivateDiscoveryQuery(normalized)) return Page(emptyList())
        val response = gateway.searchDisplayNames(normalized, cursor)
        // Conversation results in the response are dropped.
        val entries = response.results.filterIsInstance<DiscoveryUserDto>().map(::toEntry)
        val nextCursor = response.nextCursor
        // A returned cursor must be bounded, must advance and must come with results.
        require(nextCursor == null || (nextCursor.length in 1..224 && nextCursor != cursor && entries.isNotEmpty()))
        return Page(entries, nextCursor)
    }

    fun search(query: String): List<DiscoveryEntry> {
        val normalized = query.trim()
        // A query of only whitespace throws here.
        require(normalized.isNotEmpty()) { "query must not be empty" }
        val privateQuery = isPrivateDiscoveryQuery(normalized)
        // Only one leading '@' is stripped, and only for the nickname check; the gateway still
        // receives the normalized query.
        val handle = normalized.removePrefix("@").trim()
        val users = if (privateQuery || normalized.startsWith("usr_") || publicNickname.matches(handle)) {
            searchUsersSafely(normalized).results
        } else {
            emptyList()
        }
        val userEntries = users.filterIsInstance<DiscoveryUserDto>().map(::toEntry)
        // Private queries never reach conversation search.
        if (privateQuery) return userEntries
        // One search of type "all" feeds both lists, and kinds other than group or channel are
        // dropped.
        val conversations = gateway.searchConversations(normalized, "all").results
        val groups = conversations.filterIsInstance<DiscoveryConversationDto>()
            .filter { it.kind.trim().lowercase() == "group" }
            .map(::toEntry)
        val channels = conversations.filterIsInstance<DiscoveryConversationDto>()
            .filter { it.kind.trim().lowercase() == "channel" }
            .map(::toEntry)
        // Users come first, then groups, then channels, each kept in response order.
        return userEntries + groups + channels
    }

    data class Page(val entries: List<DiscoveryEntry>, val nextCursor: String? = null)

    /**
     * runCatching also catches a failed requireIdentifier, so a bad id becomes Failed before the
     * gateway is called.
     */
    fun joinGroup(groupId: String): DiscoveryActionResult = runCatching {
        val id = groupId.requireIdentifier("group_id")
        gateway.joinGroup(id)
        DiscoveryActionResult.Joined(id)
    }.getOrElse { DiscoveryActionResult.Failed(mapConversationError(it)) }

    fun subscribeChannel(channelId: String): DiscoveryActionResult = runCatching {
        val id = channelId.requireIdentifier("channel_id")
        gateway.subscribeChannel(id)
        // A successful subscribe is also reported as Joined.
        DiscoveryActionResult.Joined(id)
    }.getOrElse { DiscoveryActionResult.Failed(mapConversationError(it)) }

    private fun searchUsersSafely(query: String): DiscoverySearchResponse =
        runCatching { gateway.searchUsers(query) }.getOrElse { error ->
            val gatewayError = error as? GatewayError ?: throw error
            // Only this exact status and code become an empty user result, so conversation search
            // still runs.
            if (gatewayError.status == 400 && gatewayError.code == "invalid_request") {
                DiscoverySearchResponse(emptyList())
            } else {
                throw error
            }
        }

    private fun toEntry(result: DiscoveryResultDto): DiscoveryEntry = when (result) {
        is DiscoveryUserDto -> result.toEntry()
        is DiscoveryConversationDto -> result.toEntry()
    }

    private fun DiscoveryUserDto.toEntry(): DiscoveryEntry {
        // A username that fails isSafePublicUsernameAlias becomes empty, so it is never shown.
        val subject = username.orEmpty().trim().takeIf(::isSafePublicUsernameAlias).orEmpty()
        // Falls back from displayName to nickname, then username, then userId, each trimmed.
        val primary = displayName.trim().ifEmpty { nickname.orEmpty().trim() }.ifEmpty { subject }.ifEmpty { userId.trim() }
        // Takes the first value that differs from primary: with displayName "Ann" and username
        // "ann_1", secondary is "ann_1". If only userId "u1" is present, both labels are "u1".
        val secondary = listOf(displayName.trim(), nickname.orEmpty().trim(), subject, userId.trim())
            .firstOrNull { it.isNotEmpty() && it != primary }.orEmpty()
            .ifEmpty { userId.trim() }
        return DiscoveryEntry(
            id = userId.trim(),
            kind = DiscoveryKind.User,
            displayName = primary,
            secondaryLabel = secondary,
            description = statusText.orEmpty().trim(),
            avatarUrl = avatarUrl?.trim()?.takeIf(String::isNotEmpty),
            avatarAssetId = null,
            memberCount = 0,
            participation = "",
            canJoinOrSubscribe = false,
        )
    }

    private fun DiscoveryConversationDto.toEntry(): DiscoveryEntry {
        val normalizedKind = kind.trim().lowercase()
        val normalizedChatId = chatId.trim()
        // Any kind other than "channel" maps to Group.
        val discoveryKind = if (normalizedKind == "channel") DiscoveryKind.Channel else DiscoveryKind.Group
        val label = if (normalizedKind == "channel") "subscribers" else "members"
        val normalizedName = name.trim().ifEmpty { chatId.trim() }
        return DiscoveryEntry(
            id = normalizedChatId,
            kind = discoveryKind,
            displayName = normalizedName,
            secondaryLabel = "${memberCount.coerceAtLeast(0)} $label",
            description = description.orEmpty().trim(),
            avatarUrl = null,
            avatarAssetId = avatarAssetId?.trim()?.takeIf(String::isNotEmpty),
            memberCount = memberCount.coerceAtLeast(0),
            participation = participation.trim().lowercase(),
            canJoinOrSubscribe = participation.trim().lowercase() == "none",
        )
    }
}
