/*
 * Holds the login screen's state and derives token data from sessionState when each instance is
 * built, so a copy() with a new session recomputes it.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims

data class LoginUiState(
    val mode: AuthMode = AuthMode.Login,
    val sessionState: SessionState = SessionState.LoggedOut,
    val loading: Boolean = false,
    val error: AuthError? = null,
    val registrationConfirmation: RegistrationConfirmationState? = null,
    val resendStatus: AuthResendStatus = AuthResendStatus.Idle,
    val signingOut: Boolean = false,
    val restoringSession: Boolean = false,
    internal val logoutCleanupRetry: (() -> AuthActionResult)? = null,
) {
    val isAuthenticated: Boolean = sessionState is SessionState.Authenticated
    internal val accessToken: String? = (sessionState as? SessionState.Authenticated)?.tokens?.accessToken

    // Only identities that carry a session id can be matched across token refreshes.
    internal val realtimeIdentity: AccessTokenIdentity? = accessToken?.let { token ->
        readAccessTokenClaims(token)?.identity?.takeIf { identity -> identity.sessionId != null }
    }

    /**
     * Returns false while signing out or with no access token. Otherwise a refreshed token still
     * matches if both tokens decode to equal identities that carry a session id. For example, a
     * new token for the same session gives true.
     */
    internal fun matchesRealtimeLogin(expected: LoginUiState): Boolean =
        !signingOut &&
            accessToken?.let { token ->
                token == expected.accessToken ||
                    (realtimeIdentity != null && realtimeIdentity == expected.realtimeIdentity)
            } == true
}
