/*
 * Drives the sign-in, registration, session-restore and logout screen through one StateFlow of
 * LoginUiState, and runs every AuthRepository call on ioDispatcher. User actions go through
 * runAuthAction, which bumps an atomic generation counter, marks the state loading and launches
 * the call. The result reaches the state only through applyAuthResult, and only if no newer action
 * has bumped the counter meanwhile. Session restore and token refreshes add guards so that a late
 * background result cannot overwrite a different session or an ongoing sign-out. The signingOut
 * flag is set by logout and cleared only by a LoggedOut result, and while it is set, restores and
 * background refreshes are ignored.
 */
package net.dalritec.android.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.StoredSessionTokens
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.session.sameAccessTokenSession

/**
 * nowEpochSeconds is a clock in whole seconds (milliseconds divided by 1000, truncated).
 * restoreSession compares it with the access token's expiry claim.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : ViewModel() {
    // Every result accepted by applyAuthResult clears restoringSession. setMode and the loading
    // updates leave it as it is.
    private val _uiState = MutableStateFlow(LoginUiState(restoringSession = true))
    // runAuthAction and restoreSession increment this counter and keep their value, and a
    // coroutine whose value no longer matches discards its result. refreshRealtimeSession and
    // reconcileStoredLogout only read it, so they never cancel other work but are cancelled by any
    // later action.
    private val authGeneration = AtomicLong()
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // Leaves loading and the generation counter untouched, so an action already in flight can
    // still land its result after the switch.
    fun setMode(mode: AuthMode) {
        _uiState.update {
            it.copy(
                mode = mode,
                error = null,
                registrationConfirmation = null,
                resendStatus = AuthResendStatus.Idle,
            )
        }
    }

    fun restoreSession() {
        if (_uiState.value.signingOut) return
        // Incrementing here cancels the result of any login, refresh or earlier restore still in
        // flight.
        val generation = authGeneration.incrementAndGet()
        _uiState.update {
            it.copy(
                loading = true,
                error = null,
                resendStatus = AuthResendStatus.Idle,
            )
        }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) { restoreStoredSession(generation) }
            // restoreStoredSession may have returned a stale failure for this same reason, and
            // that failure is discarded here.
            if (authGeneration.get() != generation) return@launch
            applyAuthResult(result, clearConfirmation = true, markResent = false)
            if (result is AuthActionResult.Authenticated) {
                val expiresAt = readAccessTokenClaims(result.tokens.accessToken)?.expiresAtSeconds
                // A token with no readable expiry counts as expired. With expiry 1000 and now 1000
                // the refresh runs; with now 999 it does not. The restored session is shown before
                // any refresh.
                if (expiresAt == null || expiresAt <= nowEpochSeconds()) {
                    // Reuses the restore's generation, so any action started after the restore
                    // also cancels this refresh.
                    refreshRestoredSessionInBackground(generation, result.tokens)
                }
            }
        }
    }

    // Retries request failures with doubling backoff (capped at 15s) until a newer auth action takes over.
    private suspend fun restoreStoredSession(generation: Long): AuthActionResult {
        var result = authRepository.restoreSession()
        var backoffMillis = 1_000L
        // Only a result equal to Failed(RequestFailed) is retried; success or any other failure
        // ends the loop. The waits between attempts run 1, 2, 4, 8, 15, 15… seconds.
        while (result == AuthActionResult.Failed(AuthError.RequestFailed)) {
            delay(backoffMillis)
            if (authGeneration.get() != generation) return result
            result = authRepository.restoreSession()
            backoffMillis = (backoffMillis * 2).coerceAtMost(15_000L)
        }
        return result
    }

    fun login(identifier: String, password: String) {
        runAuthAction(clearConfirmation = true, markResent = false) {
            authRepository.login(identifier, password)
        }
    }

    fun startRegistration(
        email: String,
        displayName: String,
        password: String,
        confirmPassword: String,
        disclaimerAccepted: Boolean,
    ) {
        // The mismatch is reported without a repository call or a generation bump, and any pending
        // confirmation is kept.
        if (password != confirmPassword) {
            applyAuthResult(
                result = AuthActionResult.Failed(AuthError.PasswordMismatch),
                clearConfirmation = false,
                markResent = false,
            )
            return
        }
        runAuthAction(clearConfirmation = false, markResent = false) {
            authRepository.startRegistration(email, displayName, password, disclaimerAccepted)
        }
    }

    fun confirmRegistration(code: String) {
        // Email and flow come from the confirmation stored by the last ConfirmationRequired
        // result.
        val confirmation = uiState.value.registrationConfirmation
        if (confirmation == null) {
            applyAuthResult(
                result = AuthActionResult.Failed(AuthError.RegistrationNotFound),
                clearConfirmation = false,
                markResent = false,
            )
            return
        }
        // clearConfirmation is false, so a rejected code keeps the confirmation and the user can
        // enter another one.
        runAuthAction(clearConfirmation = false, markResent = false) {
            authRepository.confirmRegistration(confirmation.email, code, confirmation.registrationFlow)
        }
    }

    fun resendRegistrationCode() {
        val confirmation = uiState.value.registrationConfirmation
        if (confirmation == null) {
            applyAuthResult(
                result = AuthActionResult.Failed(AuthError.RegistrationNotFound),
                clearConfirmation = false,
                markResent = false,
            )
            return
        }
        // markResent resets resendStatus to Idle up front. It becomes Sent only if the repository
        // answers with ConfirmationRequired.
        runAuthAction(clearConfirmation = false, markResent = true) {
            authRepository.resendRegistrationCode(
                email = confirmation.email,
                displayName = confirmation.displayName,
                registrationFlow = confirmation.registrationFlow,
            )
        }
    }

    fun refreshSession() {
        runAuthAction(clearConfirmation = true, markResent = false) {
            authRepository.refreshSession()
        }
    }

    // Acts only when failedAccessToken belongs to the session currently shown. It reads the
    // generation instead of bumping it, so any user action started during the refresh wins.
    suspend fun refreshRealtimeSession(failedAccessToken: String) {
        val generation = authGeneration.get()
        val current = _uiState.value
        if (current.signingOut) return
        val authenticated = current.sessionState as? SessionState.Authenticated ?: return
        val expected = authenticated.tokens
        if (!sameAccessTokenSession(
                expected.accessToken,
                failedAccessToken,
            )
        ) {
            return
        }
        val outcome = withContext(ioDispatcher) {
            authRepository.refreshSessionAfterUnauthorized(failedAccessToken)
        }
        // expected is the token snapshot taken before the call, and it is compared with the state
        // again when the outcome is applied.
        applyBackgroundRefresh(generation, expected, outcome)
    }

    internal suspend fun reconcileStoredLogout(
        expected: LoginUiState,
        storeGenerationIsCurrent: () -> Boolean,
    ) {
        // The stored session is read only when the state is idle and still matches expected per
        // matchesRealtimeLogin.
        val generation = authGeneration.get()
        val current = _uiState.value
        if (current.loading || !current.matchesRealtimeLogin(expected)) return
        val restored = withContext(ioDispatcher) { authRepository.restoreSession() }
        // An authenticated or failed stored read leaves the state untouched; only a stored logout
        // is applied.
        if (restored != AuthActionResult.LoggedOut) return
        // Only apply the stored logout if nothing changed while the store was being read.
        applyAuthResult(
            result = restored,
            clearConfirmation = true,
            markResent = false,
        ) { active ->
            authGeneration.get() == generation &&
                !active.loading &&
                active.matchesRealtimeLogin(expected) &&
                storeGenerationIsCurrent()
        }
    }

    fun logout(beforeRequest: () -> Unit = {}) {
        val current = _uiState.value
        val cleanupRetry = current.logoutCleanupRetry
        // A repeat call goes ahead only after an earlier logout ended with LogoutCleanupRequired
        // and stored a retry. While a logout is loading, or signing out without a stored retry,
        // the call is ignored.
        if (current.signingOut && (current.loading || cleanupRetry == null)) return
        // beforeRequest runs once, after signingOut is set, and not on cleanup retries.
        if (!current.signingOut) {
            _uiState.update { it.copy(signingOut = true) }
            beforeRequest()
        }
        runAuthAction(clearConfirmation = true, markResent = false) {
            // A stored cleanup retry runs in place of a new logout request.
            cleanupRetry?.invoke() ?: authRepository.logout()
        }
    }

    // action is a blocking call run on ioDispatcher. resendStatus is reset up front only for
    // resends; other actions keep the current status until their result replaces it.
    private fun runAuthAction(
        clearConfirmation: Boolean,
        markResent: Boolean,
        action: () -> AuthActionResult,
    ) {
        val generation = authGeneration.incrementAndGet()
        _uiState.update {
            it.copy(
                loading = true,
                error = null,
                resendStatus = if (markResent) AuthResendStatus.Idle else it.resendStatus,
            )
        }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) { action() }
            if (authGeneration.get() != generation) return@launch
            applyAuthResult(
                result = result,
                clearConfirmation = clearConfirmation,
                markResent = markResent,
            )
        }
    }

    private fun refreshRestoredSessionInBackground(
        generation: Long,
        restoredTokens: StoredSessionTokens,
    ) {
        viewModelScope.launch {
            // Checked again before the network call, because a newer action may have started
            // before this coroutine ran.
            if (authGeneration.get() != generation) return@launch
            val outcome = withContext(ioDispatcher) {
                authRepository.refreshSessionIfCurrent(tokens = restoredTokens)
            }
            applyBackgroundRefresh(generation, restoredTokens, outcome)
        }
    }

    // Accepts a background refresh only while the same session is still shown and no newer action started.
    private fun applyBackgroundRefresh(
        generation: Long,
        expected: StoredSessionTokens,
        outcome: AuthActionResult,
    ) {
        // The predicate runs inside the state update against the latest state, so it sees changes
        // made while the refresh was running.
        applyAuthResult(
            result = outcome,
            clearConfirmation = true,
            markResent = false,
        ) {
            val currentAuthenticated = it.sessionState as? SessionState.Authenticated
            // The outcome is rejected when signing out, when the generation is superseded, when no
            // longer signed in, or when a different session is shown. Otherwise only LoggedOut and
            // a matching Authenticated outcome are applied, so a failed background refresh leaves
            // the shown session as it is.
            when {
                it.signingOut ||
                    authGeneration.get() != generation ||
                    currentAuthenticated == null ||
                    !sameAccessTokenSession(
                        currentAuthenticated.tokens.accessToken,
                        expected.accessToken,
                    ) -> false
                outcome == AuthActionResult.LoggedOut -> true
                outcome is AuthActionResult.Authenticated -> {
                    val refreshedSameSession = sameAccessTokenSession(
                        outcome.tokens.accessToken,
                        expected.accessToken,
                    )
                    // A refreshed token is kept if it belongs to the same session as expected.
                    // Failing that, it is kept only if the shown tokens still equal expected
                    // exactly and the expected token has no readable identity claim.
                    refreshedSameSession ||
                        (
                            currentAuthenticated.tokens == expected &&
                                readAccessTokenClaims(expected.accessToken)?.identity == null
                            )
                }
                else -> false
            }
        }
    }

    private fun applyAuthResult(
        result: AuthActionResult,
        clearConfirmation: Boolean,
        markResent: Boolean,
        acceptsResult: (LoginUiState) -> Boolean = { true },
    ) {
        // MutableStateFlow.update may rerun this lambda when the state changes concurrently.
        // acceptsResult is therefore rechecked against each fresh value and should have no side
        // effects.
        _uiState.update { current ->
            if (!acceptsResult(current)) return@update current
            val settled = current.copy(restoringSession = false)
            // Failed and LogoutCleanupRequired keep sessionState and signingOut.
            // LogoutCleanupRequired also stores the retry that the next logout call runs. Failed
            // keeps the pending confirmation unless clearConfirmation is set.
            when (result) {
                is AuthActionResult.Authenticated -> settled.copy(
                    sessionState = SessionState.Authenticated(result.tokens),
                    loading = false,
                    error = null,
                    registrationConfirmation = null,
                    resendStatus = AuthResendStatus.Idle,
                )
                is AuthActionResult.ConfirmationRequired -> settled.copy(
                    loading = false,
                    error = null,
                    registrationConfirmation = result.confirmation,
                    resendStatus = if (markResent) AuthResendStatus.Sent else AuthResendStatus.Idle,
                )
                is AuthActionResult.Failed -> settled.copy(
                    loading = false,
                    error = result.error,
                    registrationConfirmation = if (clearConfirmation) null else settled.registrationConfirmation,
                    resendStatus = AuthResendStatus.Idle,
                )
                is AuthActionResult.LogoutCleanupRequired -> settled.copy(
                    loading = false,
                    error = AuthError.RequestFailed,
                    logoutCleanupRetry = result.retry,
                )
                // Only this branch clears signingOut and the cleanup retry, and it also resets the
                // mode to Login.
                AuthActionResult.LoggedOut -> settled.copy(
                    mode = AuthMode.Login,
                    sessionState = SessionState.LoggedOut,
                    loading = false,
                    error = null,
                    registrationConfirmation = null,
                    resendStatus = AuthResendStatus.Idle,
                    signingOut = false,
                    logoutCleanupRetry = null,
                )
            }
        }
    }
}
