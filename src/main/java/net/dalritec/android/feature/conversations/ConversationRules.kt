/*
 * Validates and normalizes conversation input, maps failures to ConversationError, and derives
 * avatar cache keys and generated conversation ids. The require and normalize helpers return
 * trimmed values and throw IllegalArgumentException on bad input. mapConversationError turns that
 * exception into Validation, so one catch can cover both validation and gateway calls.
 * createGeneratedConversationId joins a slug of the name with a hash of the name and the sorted
 * participants.
 */
package net.dalritec.android.feature.conversations

import java.util.Locale

import net.dalritec.android.core.model.conversationAvatarKey
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.feature.profile.PublicUserProfile

/**
 * Asset id wins; a profile key is returned only when there is a non-blank user id and a non-blank
 * avatarUrl, otherwise null.
 */
fun ConversationListItem.avatarCacheKey(): String? {
    val assetId = avatarAssetId?.trim().orEmpty()
    if (assetId.isNotEmpty()) return conversationAvatarKey(id, assetId)
    val profileUserId = avatarUserId?.trim().orEmpty()
    if (profileUserId.isNotEmpty() && !avatarUrl.isNullOrBlank()) {
        return publicProfileAvatarKey(profileUserId)
    }
    return null
}

fun ConversationListItem.withPublicProfile(profile: PublicUserProfile): ConversationListItem {
    // The trimmed profile id must equal avatarUserId exactly; a null avatarUserId never matches,
    // and then the item comes back unchanged.
    if (profile.userId.trim() != avatarUserId) return this
    // A blank profile avatarUrl clears the avatar to null instead of keeping the old one, while an
    // empty publicLabel keeps the current title.
    return copy(
        title = profile.publicLabel.takeIf { it.isNotEmpty() } ?: title,
        avatarUrl = profile.avatarUrl.trim().ifEmpty { null },
    )
}

fun mapConversationError(error: Throwable): ConversationError {
    if (error is IllegalArgumentException) {
        return ConversationError.Validation
    }
    if (error is GatewayError) {
        // Codes are trimmed and lowercased locale-independently, so " NOT_FOUND " maps to
        // NotFound; unknown codes fall to RequestFailed.
        return when (error.code.trim().lowercase()) {
            "already_member", "contact_already_exists", "duplicate" -> ConversationError.Duplicate
            "not_found", "user_not_found", "contact_not_found" -> ConversationError.NotFound
            "unauthorized" -> ConversationError.Unauthorized
            "forbidden" -> ConversationError.Forbidden
            "invalid_user_id", "invalid_request" -> ConversationError.Validation
            "conflict" -> ConversationError.Conflict
            else -> ConversationError.RequestFailed
        }
    }
    return ConversationError.RequestFailed
}

/**
 * The empty check runs first, so an all-blank value reports emptiness; inner whitespace, as in
 * "usr a", is rejected.
 */
internal fun String.requireIdentifier(field: String): String {
    val normalized = trim()
    if (normalized.isEmpty()) {
        throw IllegalArgumentException("$field must not be empty")
    }
    if (normalized.contains("/")) {
        throw IllegalArgumentException("$field contains invalid path separator")
    }
    if (Regex("\\s").containsMatchIn(normalized)) {
        throw IllegalArgumentException("$field contains invalid whitespace")
    }
    return normalized
}

internal fun String.requireCanonicalUserId(fieldName: String = "user_id"): String {
    val normalized = requireIdentifier(fieldName)
    if (!normalized.startsWith("usr_")) {
        throw IllegalArgumentException("$fieldName must be a canonical user id")
    }
    return normalized
}

/**
 * A non-throwing prefix test that is case-sensitive like requireCanonicalUserId, but unlike it
 * does not reject slashes or inner spaces.
 */
internal fun looksLikeCanonicalUserId(value: String): Boolean = value.trim().startsWith("usr_")

internal fun normalizeConversationName(value: String): String {
    val normalized = value.trim()
    if (normalized.isEmpty()) {
        throw IllegalArgumentException("name must not be empty")
    }
    if (Regex("\\s").containsMatchIn(normalized)) {
        throw IllegalArgumentException("name must be one word without spaces")
    }
    // Length is counted after trimming, in UTF-16 chars: 32 passes, 33 throws.
    if (normalized.length > 32) {
        throw IllegalArgumentException("name must be 32 characters or fewer")
    }
    return normalized
}

internal fun normalizeConversationDescription(value: String?): String {
    // Null and blank become an accepted empty string; trimming runs before the line-break check,
    // so "hi\n" yields "hi".
    val normalized = value?.trim().orEmpty()
    if (normalized.contains("\n") || normalized.contains("\r")) {
        throw IllegalArgumentException("description must be a single line")
    }
    if (normalized.length > 280) {
        throw IllegalArgumentException("description must be 280 characters or fewer")
    }
    return normalized
}

internal fun normalizeParticipantUserIds(values: List<String>): List<String> {
    // Blank entries are dropped silently, and any other non-canonical entry fails the whole call;
    // [" usr_b", "", "usr_a", "usr_b"] gives [usr_a, usr_b].
    val normalized =
        values
            .mapNotNull { value ->
                val trimmed = value.trim()
                if (trimmed.isEmpty()) {
                    null
                } else {
                    trimmed.requireCanonicalUserId("user_id")
                }
            }.distinct()
            .sorted()
    if (normalized.isEmpty()) {
        throw IllegalArgumentException("participant identifiers must include at least one value")
    }
    return normalized
}

/**
 * No usr_ prefix check here, and input order is kept; only duplicates are removed.
 */
internal fun normalizeParticipantIdentifiers(values: List<String>): List<String> {
    val normalized =
        values
            .mapNotNull { value ->
                val trimmed = value.trim()
                if (trimmed.isEmpty()) {
                    null
                } else {
                    trimmed.requireIdentifier(field = "participant identifier")
                }
            }.distinct()
    if (normalized.isEmpty()) {
        throw IllegalArgumentException("participant identifiers must include at least one value")
    }
    return normalized
}

internal fun createGeneratedConversationId(
    prefix: String,
    name: String,
    participantUserIds: List<String>,
): String {
    val nameSlug = slugifySegment(name)
    // Sorting makes input order irrelevant: "My Team" with [usr_b, usr_a] seeds "my
    // team|usr_a|usr_b" and returns "<prefix>_my_team_<8 hex digits>".
    val seed = "${name.lowercase(Locale.US)}|${participantUserIds.sorted().joinToString("|")}"
    val stableHash = stableFnv1a(seed)
    return "${prefix}_${nameSlug}_$stableHash"
}

/**
 * Runs of other chars become one underscore and edge underscores are stripped; "!!!" becomes
 * "chat". The 24-char cut comes last and can leave a trailing underscore.
 */
private fun slugifySegment(value: String): String =
    value
        .trim()
        .lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "_")
        .replace(Regex("^_+|_+$"), "")
        .ifEmpty { "chat" }
        .take(24)

// 32-bit FNV-1a hash rendered as zero-padded lowercase hex.
private fun stableFnv1a(value: String): String {
    var hash = 0x811C9DC5.toInt()
    value.forEach { char ->
        hash = hash xor char.code
        // Int multiplication wraps on overflow, keeping the state in 32 bits.
        hash *= 0x01000193
    }
    // The mask reads the signed Int as unsigned, so -1 prints as ffffffff, and padding keeps
    // exactly 8 digits.
    return (hash.toLong() and 0xFFFF_FFFFL).toString(16).padStart(8, '0')
}
