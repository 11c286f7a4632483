/*
 * Ties cache keys to one account and re-checks, through the supplied state function, whether that
 * account is still the active session; requireCurrent and requireAccessToken turn a stale state
 * into a thrown GatewayError.
 */
package net.dalritec.android.core.cache

import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.network.unavailableSessionError
import net.dalritec.android.core.session.sameAccessTokenSession

class AccountCacheScope internal constructor(
    val ownerId: String,
    private val capturedAccessToken: String? = null,
    private val currentState: () -> State,
) {
    enum class State {
        Current,
        Changed,
        StorageUnavailable,
    }

    /**
     * Example: an empty ownerId with kind "avatar" and value "42" gives "v2:anonymous:avatar:42".
     */
    fun key(
        kind: String,
        value: String,
    ): String = accountCacheKey(ownerId.ifEmpty { "anonymous" }, "$kind:$value")

    fun isCurrent(): Boolean = currentState() == State.Current

    fun requireCurrent() {
        when (currentState()) {
            State.Current -> return
            State.Changed -> throw scopeChangedError()
            State.StorageUnavailable -> throw unavailableSessionError()
        }
    }

    /**
     * A mismatched token is reported before the state check, but a missing token only after it, so
     * unavailable storage surfaces as its own error.
     */
    fun requireAccessToken(accessToken: String?) {
        val captured = capturedAccessToken
        if (captured != null && accessToken != null && !sameAccessTokenSession(captured, accessToken)) {
            throw scopeChangedError()
        }
        requireCurrent()
        if (captured != null && accessToken == null) {
            throw scopeChangedError()
        }
    }

    private fun scopeChangedError(): GatewayError = GatewayError(409, "session_changed", "")
}
