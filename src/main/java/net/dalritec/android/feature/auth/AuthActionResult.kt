/*
 * Outcomes returned by every AuthRepository action; LogoutCleanupRequired carries a retry closure
 * that itself returns another result, so cleanup can be retried repeatedly.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.session.StoredSessionTokens

sealed interface AuthActionResult {
    data object LoggedOut : AuthActionResult

    data class LogoutCleanupRequired(
        val retry: () -> AuthActionResult,
    ) : AuthActionResult

    data class Authenticated(
        val tokens: StoredSessionTokens,
    ) : AuthActionResult

    data class ConfirmationRequired(
        val confirmation: RegistrationConfirmationState,
    ) : AuthActionResult

    data class Failed(
        val error: AuthError,
    ) : AuthActionResult
}
