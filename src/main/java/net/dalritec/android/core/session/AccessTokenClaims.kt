/*
 * Inspects access tokens without checking their signature. The payload is the second dot-separated
 * segment, which is decoded as URL-safe Base64 and parsed as a JSON object. Any decoding or
 * parsing failure becomes null, and sameAccessTokenSession compares the identities built from that
 * payload.
 */
package net.dalritec.android.core.session

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class AccessTokenClaims(
    val identity: AccessTokenIdentity?,
    val expiresAtSeconds: Long?,
)

internal fun sameAccessTokenSession(
    first: String,
    second: String,
): Boolean {
    if (first == second) return true
    val firstIdentity = readAccessTokenClaims(first)?.identity ?: return false
    /**
     * Two different strings match only when the first has both a subject and a session id and the
     * second decodes to an identical identity, so tokens without sid never match.
     */
    return firstIdentity.sessionId != null && firstIdentity == readAccessTokenClaims(second)?.identity
}

/**
 * Reads subject, session id and expiry from the token payload without
 * verifying the token. Returns null when the payload cannot be read.
 */
internal fun readAccessTokenClaims(token: String): AccessTokenClaims? {
    val payload = token.split('.').getOrNull(1) ?: return null
    return runCatching {
        val decoded = Base64.getUrlDecoder().decode(payload).toString(Charsets.UTF_8)
        val claims = Json.parseToJsonElement(decoded).jsonObject
        // A blank or non-string sub leaves the identity null, so such a token can only match an
        // identical string.
        val subject = claims["sub"]?.jsonPrimitive?.stringValueOrNull()?.trim()?.takeIf(String::isNotEmpty)
        val sessionId = claims["sid"]?.jsonPrimitive?.stringValueOrNull()?.trim()?.takeIf(String::isNotEmpty)
        val expiresAtSeconds = claims["exp"]?.jsonPrimitive?.longValueOrNull()
        AccessTokenClaims(
            identity = subject?.let { AccessTokenIdentity(it, sessionId) },
            expiresAtSeconds = expiresAtSeconds,
        )
    }.getOrNull()
}

private fun JsonPrimitive.stringValueOrNull(): String? = takeIf { it.isString }?.contentOrNull

/**
 * A quoted number is refused, so "exp": "3600" gives a null expiry.
 */
private fun JsonPrimitive.longValueOrNull(): Long? = takeIf { !it.isString }?.longOrNull
