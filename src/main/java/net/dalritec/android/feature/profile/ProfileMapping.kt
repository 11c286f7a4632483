/*
 * Maps gateway profile data into the app's profile models, turns an avatar response into a
 * cached-ready binary or null when none exists, checks and percent-encodes user ids for URL paths,
 * and screens fallback text that looks like an email or phone number.
 */
package net.dalritec.android.feature.profile

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.UserProfileSummary
import net.dalritec.android.core.network.GatewayBinaryResponse
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.ui.ThemePreference

/**
 * Matches the whole string: an optional plus, a digit, then at least six more digits, spaces,
 * parentheses, dots or hyphens, so "123 4567" matches.
 */
private val PhoneLikeRegex = Regex("^\\+?[0-9][0-9\\s().-]{6,}$")

internal fun UserProfileSummary.toPublicUserProfile(userId: String): PublicUserProfile =
    PublicUserProfile(
        userId = userId,
        displayName = displayName,
        nickname = nickname.orEmpty(),
        username = username.orEmpty(),
        statusText = statusText,
        avatarUrl = avatarUrl,
    )

internal fun avatarOrNull(
    key: String,
    load: () -> GatewayBinaryResponse,
): AvatarBinary? {
    return try {
        val response = load()
        // An empty body counts as no avatar.
        if (response.bytes.isEmpty()) {
            null
        } else {
            // The bytes are copied so the result shares no array with the response, and a blank
            // content type becomes null.
            AvatarBinary(key = key, bytes = response.bytes.copyOf(), mimeType = response.contentType?.trim()?.takeIf(String::isNotEmpty))
        }
    } catch (error: GatewayError) {
        // A "not_found" code, compared trimmed and lowercased, or HTTP 404 means no avatar; every
        // other gateway error is rethrown.
        if (error.code.trim().lowercase() == "not_found" || error.status == 404) {
            null
        } else {
            throw error
        }
    }
}

internal fun requireProfileUserId(value: String): String {
    val trimmed = value.trim()
    require(trimmed.isNotEmpty()) { "user_id must not be empty" }
    // Slashes and whitespace are rejected so the id stays one path segment.
    require(!trimmed.contains("/") && !Regex("\\s").containsMatchIn(trimmed)) { "user_id contains invalid characters" }
    return trimmed
}

/**
 * URLEncoder writes spaces as "+", so they are turned into "%20": "a b" becomes "a%20b".
 */
internal fun pathSegment(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

internal fun SelfProfileDto.toSelfProfile(): SelfProfile =
    SelfProfile(
        displayName = displayName,
        nickname = nickname,
        username = username,
        statusText = statusText,
        avatarUrl = avatarUrl,
        locale = SupportedLocale.normalize(locale),
        theme = ThemePreference.normalize(theme),
    )

/**
 * False for any text containing "@" or matching the phone-like pattern.
 */
internal fun isSafePublicFallback(value: String): Boolean =
    !value.contains("@") && !PhoneLikeRegex.matches(value)
