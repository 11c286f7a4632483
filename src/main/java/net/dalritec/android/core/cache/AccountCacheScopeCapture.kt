/*
 * Builds AccountCacheScope instances from the current session and waits for one while the session
 * store is temporarily unavailable. captureAccountCacheScope takes the owner id either from
 * cacheOwnerId or from the access token's subject claim. It hands the scope a closure that
 * re-reads the session on every state query. awaitAccountCacheScope wraps a capture call in a
 * retry loop with growing delays.
 */
package net.dalritec.android.core.cache

import kotlinx.coroutines.delay
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.network.unavailableSessionError
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.session.sameAccessTokenSession

fun accountCacheKey(
    ownerId: String,
    key: String,
): String = "v2:$ownerId:$key"

fun captureAccountCacheScope(
    cacheOwnerId: () -> String,
    accessTokenProvider: (() -> String?)?,
    sessionGeneration: (() -> Long?)? = null,
    readSessionState: (() -> SessionState?)? = null,
): AccountCacheScope {
    val identityGeneration = sessionGeneration?.invoke()
    // Without a token provider the scope stays Current while the trimmed owner id and the session
    // generation both match the captured values; two null generations also count as a match.
    if (accessTokenProvider == null) {
        val ownerId = cacheOwnerId().trim()
        return AccountCacheScope(ownerId) {
            if (ownerId == cacheOwnerId().trim() && identityGeneration == sessionGeneration?.invoke()) {
                AccountCacheScope.State.Current
            } else {
                AccountCacheScope.State.Changed
            }
        }
    }

    val sessionState = readSessionState?.invoke()
    if (sessionState == SessionState.StorageUnavailable) {
        throw unavailableSessionError()
    }
    val accessToken = accessToken(sessionState, accessTokenProvider)
        ?: throw GatewayError(401, "unauthorized", "", null)
    val ownerId =
        readAccessTokenClaims(accessToken)?.identity?.subject
            ?: throw GatewayError(401, "unauthorized", "", null)
    // The generation is compared before and after fetching the token, so a session switch in
    // between yields Changed instead of pairing a new token with old state; the trailing
    // requireCurrent makes capture throw unless the scope is current at once.
    return AccountCacheScope(ownerId, capturedAccessToken = accessToken) scopeState@{
        if (identityGeneration != sessionGeneration?.invoke()) return@scopeState AccountCacheScope.State.Changed
        val currentSessionState = readSessionState?.invoke()
        val currentAccessToken = accessToken(currentSessionState, accessTokenProvider)
        if (identityGeneration != sessionGeneration?.invoke()) return@scopeState AccountCacheScope.State.Changed
        if (currentSessionState == SessionState.StorageUnavailable) return@scopeState AccountCacheScope.State.StorageUnavailable
        if (currentAccessToken != null && sameAccessTokenSession(accessToken, currentAccessToken)) {
            AccountCacheScope.State.Current
        } else {
            AccountCacheScope.State.Changed
        }
    }.also { it.requireCurrent() }
}

/**
 * An Authenticated state supplies its own token, LoggedOut and StorageUnavailable give none, and
 * only an absent state falls back to the provider.
 */
private fun accessToken(
    session: SessionState?,
    fallback: () -> String?,
): String? =
    when (session) {
        is SessionState.Authenticated -> session.tokens.accessToken
        SessionState.LoggedOut,
        SessionState.StorageUnavailable,
        -> null
        null -> fallback()
    }

suspend fun awaitAccountCacheScope(
    stillCurrent: () -> Boolean,
    capture: () -> AccountCacheScope,
): AccountCacheScope? {
    // Delays grow 1s, 2s, 4s, 8s, then stay at the 15s cap; only the session_unavailable code is
    // retried, other GatewayErrors give null and other exceptions propagate.
    var delayMs = 1_000L
    while (true) {
        if (!stillCurrent()) return null
        try {
            val scope = capture()
            return scope.takeIf { stillCurrent() }
        } catch (error: GatewayError) {
            if (error.code != "session_unavailable") return null
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(15_000L)
        }
    }
}
