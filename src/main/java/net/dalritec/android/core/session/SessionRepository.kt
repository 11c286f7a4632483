/*
 * Coordinates login, token refresh and logout against a remote gateway and a local session store.
 * All changes to stored tokens run under one lock, so concurrent refreshes are serialized. A
 * caller that saw stale tokens gets the newer stored ones without another network call. Logout
 * clears local state under the lock and then asks the server to revoke the token outside it. A
 * local cleanup failure is rethrown afterwards along with a retry.
 */
package net.dalritec.android.core.session

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import net.dalritec.android.core.model.AuthLoginRequest
import net.dalritec.android.core.model.TokenPairResponse

class SessionRepository(
    private val gateway: SessionGateway,
    private val sessionStore: SessionStore,
    private val sessionPreferences: SessionPreferences = NoopSessionPreferences,
) {
    /**
     * A versioned store's own authentication lock is shared, so the repository and store use one
     * monitor; other stores get a private lock per repository.
     */
    private val refreshLock = (sessionStore as? VersionedSessionStore)?.authenticationLock ?: Any()

    fun restore(): SessionState {
        if (sessionStore is VersionedSessionStore) {
            // A versioned store is read directly without taking refreshLock.
            return sessionStore.readState()
        }
        // Other stores are read under the repository lock.
        return synchronized(refreshLock) { sessionStore.readState() }
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun login(identifier: String, password: String): SessionState {
        // The lock is held across the network call, so a concurrent refresh waits for the new
        // tokens. Only the identifier is trimmed, never the password.
        synchronized(refreshLock) {
            val response = gateway.login(
                AuthLoginRequest(
                    identifier = identifier.trim(),
                    password = password,
                ),
            )
            return authenticate(response)
        }
    }

    fun refresh(): SessionState = withStoredSession(::refreshLoaded)

    /**
     * If the stored tokens no longer equal expected, another caller already replaced them, and
     * they are returned without a refresh.
     */
    fun refreshIfCurrent(expected: StoredSessionTokens): SessionState = withStoredSession { current ->
        if (current != expected) SessionState.Authenticated(current) else refreshLoaded(current)
    }

    /**
     * Example: failed "abc" and stored "xyz" means the token was already rotated, so xyz is
     * returned. A null or blank token always refreshes.
     */
    fun refreshAfterUnauthorized(failedAccessToken: String?): SessionState = withStoredSession { current ->
        val failed = failedAccessToken?.trim().orEmpty()
        if (failed.isNotEmpty() && current.accessToken != failed) {
            SessionState.Authenticated(current)
        } else {
            refreshLoaded(current)
        }
    }

    /**
     * States other than authenticated, such as logged out or storage unavailable, pass through
     * unchanged.
     */
    private fun withStoredSession(update: (StoredSessionTokens) -> SessionState): SessionState = synchronized(refreshLock) {
        val current = sessionStore.readState()
        if (current is SessionState.Authenticated) update(current.tokens) else current
    }

    /**
     * Only a 401 "unauthorized" clears the session. Network errors, other gateway errors and a
     * failed store write in authenticate all keep the current tokens.
     */
    private fun refreshLoaded(current: StoredSessionTokens): SessionState = try {
        val response = gateway.refreshSession(current.refreshToken)
        authenticate(response)
    } catch (exception: Exception) {
        if (exception.isAuthoritativeRefreshRejection()) {
            clearLocalSession()
            SessionState.LoggedOut
        } else {
            SessionState.Authenticated(current)
        }
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun authenticate(response: TokenPairResponse): SessionState = synchronized(refreshLock) {
        val tokens = response.toStoredSessionTokens()
        sessionStore.replace(tokens)
        SessionState.Authenticated(tokens)
    }

    fun logout(): SessionState {
        val cleanupFailure: LogoutCleanupFailure?
        val refreshToken = synchronized(refreshLock) {
            val refreshToken = sessionStore.load()?.refreshToken
            cleanupFailure = try {
                clearLocalSession()
                null
            } catch (exception: Exception) {
                val store = sessionStore as? VersionedSessionStore
                val expectedGeneration = store?.generation
                // The retry clears only if the store's generation is unchanged since the failure,
                // so a newer login is not wiped. A store without generations rethrows the original
                // exception.
                LogoutCleanupFailure(exception) {
                    synchronized(refreshLock) {
                        if (store == null) throw exception
                        val currentGeneration = store.generation
                        if (expectedGeneration != null && currentGeneration == expectedGeneration) {
                            clearLocalSession()
                        }
                    }
                }
            }
            refreshToken
        }
        // Skipped when no authenticated tokens were stored, since load returns null then.
        refreshToken?.let { oldRefreshToken ->
            try {
                gateway.logout(oldRefreshToken)
            } catch (_: Exception) {
                // Remote revocation is best effort.
            }
        }
        // Remote revocation is attempted before the local cleanup failure surfaces.
        cleanupFailure?.let { throw it }
        return SessionState.LoggedOut
    }

    private fun clearLocalSession() {
        // If the store clear throws, the preferences are left uncleared.
        sessionStore.clear()
        sessionPreferences.clear()
    }

    private fun TokenPairResponse.toStoredSessionTokens(): StoredSessionTokens = StoredSessionTokens(
        accessToken = accessToken,
        refreshToken = refreshToken,
    )
}
