/*
 * Validates and normalizes auth input, then calls AuthGateway for registration steps and
 * SessionRepository for login, restore, refresh and logout, turning every outcome into an
 * AuthActionResult. Registration has two phases: starting or resending yields a
 * RegistrationConfirmationState whose email and registrationFlow feed confirmRegistration, which
 * hands the token response to SessionRepository. Gateway error codes map to AuthError values, and
 * logout cleanup failures come back as a retry closure.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.model.AuthRegisterRequest
import net.dalritec.android.core.model.ConfirmRegistrationRequest
import net.dalritec.android.core.model.RegistrationConfirmationResponse
import net.dalritec.android.core.model.RegistrationFlow
import net.dalritec.android.core.model.ResendRegistrationCodeRequest
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.session.LogoutCleanupFailure
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.StoredSessionTokens

/**
 * Sent in every registration request as the disclaimer version the user accepted.
 */
const val ActiveRegistrationDisclaimerVersion = "registration-liability-rf-2026-05-04-v1"

class AuthRepository(
    private val gateway: AuthGateway,
    private val sessionRepository: SessionRepository,
) {
    /**
     * Unlike login and the registration calls, restore and the three refresh methods below catch
     * no exceptions, so anything SessionRepository throws reaches the caller.
     */
    fun restoreSession(): AuthActionResult {
        return sessionRepository.restore().toAuthActionResult()
    }

    fun login(identifier: String, password: String): AuthActionResult {
        // Trimming only drives the emptiness check; the identifier and password are passed on
        // exactly as typed, spaces included.
        if (identifier.trim().isEmpty() || password.trim().isEmpty()) {
            return AuthActionResult.Failed(AuthError.IdentifierPasswordRequired)
        }

        return runCatching {
            sessionRepository.login(identifier, password).toAuthActionResult()
        }.getOrElse {
            AuthActionResult.Failed(it.toAuthError())
        }
    }

    fun startRegistration(
        email: String,
        displayName: String,
        password: String,
        disclaimerAccepted: Boolean,
    ): AuthActionResult {
        val normalizedEmail = email.trim()
        // Checks run in a fixed order and the first failure wins: a blank display name plus an
        // unaccepted disclaimer yields DisplayNameRequired, not DisclaimerRequired.
        if (normalizedEmail.isEmpty() || password.trim().isEmpty()) {
            return AuthActionResult.Failed(AuthError.IdentifierPasswordRequired)
        }
        // Any trimmed identifier without an @, such as a phone number, is rejected here before any
        // gateway call.
        if (!normalizedEmail.contains("@")) {
            return AuthActionResult.Failed(AuthError.PhoneRegistrationUnavailable)
        }

        val normalizedDisplayName = normalizeDisplayName(displayName)
        if (normalizedDisplayName.isEmpty()) {
            return AuthActionResult.Failed(AuthError.DisplayNameRequired)
        }
        // Counts Unicode code points rather than UTF-16 chars, so 64 emoji (128 chars) pass while
        // 65 fail; the count is taken after whitespace collapsing.
        if (normalizedDisplayName.codePointCount(0, normalizedDisplayName.length) > MaxDisplayNameLength) {
            return AuthActionResult.Failed(AuthError.DisplayNameInvalid)
        }
        if (!disclaimerAccepted) {
            return AuthActionResult.Failed(AuthError.DisclaimerRequired)
        }

        return runCatching {
            // The literal true holds only because the disclaimer check above already returned on
            // false; the password is sent untrimmed.
            gateway.register(
                AuthRegisterRequest(
                    normalizedEmail,
                    null,
                    password,
                    normalizedDisplayName,
                    true,
                    ActiveRegistrationDisclaimerVersion,
                ),
            ).toConfirmationState(
                email = normalizedEmail,
                displayName = normalizedDisplayName,
            )
        }.fold(
            onSuccess = { confirmation ->
                AuthActionResult.ConfirmationRequired(confirmation)
            },
            onFailure = {
                AuthActionResult.Failed(it.toAuthError())
            },
        )
    }

    fun resendRegistrationCode(
        email: String,
        displayName: String = "",
        registrationFlow: RegistrationFlow? = null,
    ): AuthActionResult {
        val normalizedEmail = email.trim()
        if (normalizedEmail.isEmpty()) {
            return AuthActionResult.Failed(AuthError.InvalidRequest)
        }

        // The display name never reaches the gateway; it is only normalized and copied into the
        // returned confirmation state, defaulting to empty.
        return runCatching {
            gateway.resendRegistrationCode(
                ResendRegistrationCodeRequest(
                    email = normalizedEmail,
                    registrationFlow = registrationFlow,
                ),
            ).toConfirmationState(
                email = normalizedEmail,
                displayName = normalizeDisplayName(displayName),
            )
        }.fold(
            onSuccess = { confirmation ->
                AuthActionResult.ConfirmationRequired(confirmation)
            },
            onFailure = {
                AuthActionResult.Failed(it.toAuthError())
            },
        )
    }

    fun confirmRegistration(
        email: String,
        code: String,
        registrationFlow: RegistrationFlow? = null,
    ): AuthActionResult {
        val normalizedEmail = email.trim()
        val normalizedCode = code.trim()
        // Email is checked before the code, so a blank email with a blank code reports
        // RegistrationNotFound, whereas resend reports InvalidRequest for a blank email.
        if (normalizedEmail.isEmpty()) {
            return AuthActionResult.Failed(AuthError.RegistrationNotFound)
        }
        if (normalizedCode.isEmpty()) {
            return AuthActionResult.Failed(AuthError.ConfirmationCodeRequired)
        }

        return runCatching {
            val response = gateway.confirmRegistration(
                ConfirmRegistrationRequest(
                    email = normalizedEmail,
                    code = normalizedCode,
                    registrationFlow = registrationFlow,
                ),
            )
            // A StorageUnavailable outcome here becomes Failed(RequestFailed), and a throw from
            // either call is mapped through toAuthError.
            sessionRepository.authenticate(response).toAuthActionResult()
        }.getOrElse {
            AuthActionResult.Failed(it.toAuthError())
        }
    }

    fun refreshSession(): AuthActionResult {
        return sessionRepository.refresh().toAuthActionResult()
    }

    fun refreshSessionIfCurrent(tokens: StoredSessionTokens): AuthActionResult {
        return sessionRepository.refreshIfCurrent(tokens).toAuthActionResult()
    }

    fun refreshSessionAfterUnauthorized(failedAccessToken: String): AuthActionResult {
        return sessionRepository.refreshAfterUnauthorized(failedAccessToken).toAuthActionResult()
    }

    fun logout(): AuthActionResult {
        // A cleanup failure becomes a retryable result and any other Exception becomes
        // RequestFailed; other Throwables propagate.
        return try {
            sessionRepository.logout().toAuthActionResult()
        } catch (failure: LogoutCleanupFailure) {
            failure.toAuthResult()
        } catch (_: Exception) {
            AuthActionResult.Failed(AuthError.RequestFailed)
        }
    }

    private fun LogoutCleanupFailure.toAuthResult(): AuthActionResult {
        // Each retry calls this same failure's retry(): success yields LoggedOut, while an
        // Exception is discarded and this failure is wrapped again, so callers may retry any
        // number of times.
        return AuthActionResult.LogoutCleanupRequired {
            try {
                retry()
                AuthActionResult.LoggedOut
            } catch (_: Exception) {
                toAuthResult()
            }
        }
    }

    /**
     * The server's email goes to displayEmail; the full address the user typed stays in email for
     * later confirm and resend calls.
     */
    private fun RegistrationConfirmationResponse.toConfirmationState(
        email: String,
        displayName: String,
    ): RegistrationConfirmationState {
        return RegistrationConfirmationState(
            email = email,
            displayName = displayName,
            displayEmail = this.email,
            expiresAt = expiresAt,
            resendAvailableAt = resendAvailableAt,
            registrationFlow = registrationFlow,
        )
    }

    private fun SessionState.toAuthActionResult(): AuthActionResult {
        return when (this) {
            is SessionState.Authenticated -> AuthActionResult.Authenticated(tokens)
            SessionState.LoggedOut -> AuthActionResult.LoggedOut
            // Storage trouble is reported as RequestFailed, so callers cannot tell it apart from a
            // gateway failure.
            SessionState.StorageUnavailable -> AuthActionResult.Failed(AuthError.RequestFailed)
        }
    }

    private fun Throwable.toAuthError(): AuthError {
        // Any other throwable raised inside runCatching becomes Unexpected.
        if (this !is GatewayError) {
            return AuthError.Unexpected
        }

        // Known server codes map one to one; an unlisted code falls back to RequestFailed rather
        // than Unexpected.
        return when (code) {
            "unauthorized" -> AuthError.Unauthorized
            "identifier_taken" -> AuthError.IdentifierTaken
            "phone_registration_unavailable" -> AuthError.PhoneRegistrationUnavailable
            "disclaimer_required" -> AuthError.DisclaimerRequired
            "registration_not_found" -> AuthError.RegistrationNotFound
            "confirmation_expired" -> AuthError.ConfirmationExpired
            "invalid_confirmation_code" -> AuthError.InvalidConfirmationCode
            "confirmation_rate_limited" -> AuthError.ConfirmationRateLimited
            "registration_delivery_unavailable" -> AuthError.RegistrationDeliveryUnavailable
            "already_confirmed" -> AuthError.AlreadyConfirmed
            "invalid_request" -> AuthError.InvalidRequest
            else -> AuthError.RequestFailed
        }
    }

    companion object {
        private const val MaxDisplayNameLength = 64
        private val WhitespaceRegex = "\\s+".toRegex()

        /**
         * Trims, splits on whitespace runs and rejoins with single spaces, so "  Ada    Lovelace "
         * becomes "Ada Lovelace"; blank input splits to one empty piece that the filter drops,
         * giving an empty string.
         */
        fun normalizeDisplayName(displayName: String): String {
            return displayName.trim()
                .split(WhitespaceRegex)
                .filter { it.isNotEmpty() }
                .joinToString(" ")
        }
    }
}
