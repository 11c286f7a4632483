/*
 * Ties Firebase Cloud Messaging device tokens to the signed-in session and to a local ledger of
 * push bindings and notifications. One process-wide instance derives a login scope from the stored
 * access token. It registers the device token with the gateway on an IO coroutine scope,
 * serialised by a mutex, and stores the resulting binding in the ledger only if no newer request,
 * login change or sign-out has happened meanwhile. Received events and shown or opened
 * notifications pass through the ledger before any backend call, and those calls are retried once
 * after a token refresh on HTTP 401. Status is published as a string resource id that names the
 * first unmet precondition.
 */
package net.dalritec.android.feature.notifications

import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.dalritec.android.R
import net.dalritec.android.core.config.AppConfig
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayHttpClient
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.session.sharedAndroidSessionStore
import net.dalritec.android.feature.auth.GatewayAuthGateway

/** Couples Firebase token registration with notification presentation bookkeeping. */
internal class NativePushRuntime private constructor(
    private val context: Context,
) {
    companion object {
        /**
         * Holds the runtime built from the application context, so no Activity is retained by the
         * singleton.
         */
        private var instance: NativePushRuntime? = null

        /**
         * Synchronized so that concurrent first calls still create only one runtime.
         */
        @Synchronized
        fun get(context: Context): NativePushRuntime = instance ?: NativePushRuntime(
            context.applicationContext,
        ).also { instance = it }

        /**
         * Delay before each registration attempt: the first runs at once, then waits of 2, 10 and
         * 30 seconds follow, giving at most four attempts.
         */
        private val RegistrationRetryMillis = longArrayOf(0, 2_000, 10_000, 30_000)
    }

    private val sessionStore = sharedAndroidSessionStore(context)
    private val surface = AndroidNativePushSurface(context)
    /**
     * The ledger shares the session store's mutation lock, so ledger changes made inside
     * synchronized(sessionStore.mutationLock) blocks stay consistent with the session read in the
     * same block.
     */
    private val ledger =
        NativePushLedger(
            lock = sessionStore.mutationLock,
            persistence = AndroidNativePushPersistence(context),
            surface = surface,
            currentScope = { currentLogin()?.scope },
        )
    /**
     * Lazy, so the gateway and the auth repository are only built once a backend call is made.
     */
    private val gateway by lazy { NativePushGateway(AppConfig.defaultGatewayBaseUrl) }
    private val auth by lazy {
        SessionRepository(
            gateway = GatewayAuthGateway(GatewayApi(GatewayHttpClient())),
            sessionStore = sessionStore,
        )
    }
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val registration = Mutex()
    /**
     * Generation counter for registration work: each new token request and each suspension
     * increments it, and canRegister stops any attempt whose captured value is no longer current.
     */
    private val registrationRequest = AtomicLong()
    private val _status = MutableStateFlow(R.string.native_push_status_not_set_up)
    val status: StateFlow<Int> = _status.asStateFlow()
    /**
     * Counter bumped once per interruption, so observers see a new value even for repeated
     * interruptions.
     */
    private val _historyChanges = MutableStateFlow(0L)
    val historyChanges: StateFlow<Long> = _historyChanges.asStateFlow()
    /**
     * Scope of the session signed out through suspendForLogout; registration stays blocked for it
     * until a login yields a different scope.
     */
    @Volatile private var signedOutScope: String? = null
    private val configured = "".isNotEmpty()

    /** Recovers pending notifications and refreshes registration, or suspends the binding when posting is not allowed. */
    fun resumed() {
        // Status is updated before the configured check, so it is refreshed even when the method
        // returns early.
        updateStatus()
        if (!configured) return
        if (surface.canPost()) {
            worker.launch { ledger.recoverPending() }
            refreshRegistration()
        } else if (ledger.activeBinding() != null) {
            suspendBinding(rejectCurrentLogin = false)
        }
    }

    /** Obtains the current FCM registration token and passes it to [tokenChanged]. */
    fun refreshRegistration() {
        val scope = currentLogin()?.scope
        if (!configured || !hasPlayServices() || scope == null || scope == signedOutScope || !surface.canPost()) {
            updateStatus()
            return
        }
        // runCatching guards against getInstance throwing. The token arrives through the success
        // listener, and a failed task is ignored.
        runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener(::tokenChanged) }
        updateStatus()
    }

    /** Registers an FCM token, retrying failed attempts after increasing delays. */
    fun tokenChanged(token: String) {
        // Ignores blank tokens and tokens longer than 4096 characters.
        if (!configured || token.isBlank() || token.length > 4096 || !surface.canPost()) return
        // Scope is read and the counter bumped under the lock that suspendBinding also takes, so a
        // suspension either precedes this request or makes it stale.
        val (scope, request) = synchronized(sessionStore.mutationLock) {
            // Returns from tokenChanged itself when there is no login or the scope was signed out.
            val scope = currentLogin()?.scope?.takeIf { it != signedOutScope } ?: return
            scope to registrationRequest.incrementAndGet()
        }
        worker.launch {
            for (delay in RegistrationRetryMillis) {
                if (delay != 0L) delay(delay)
                // Checked before waiting for the mutex and again inside it, because a newer
                // request or a sign-out may arrive while waiting.
                if (!canRegister(scope, request)) return@launch
                // done is true on success or when the request went stale, and false after an
                // exception, which moves on to the next delay. Cancellation is rethrown so that
                // scope cancellation is not treated as a retryable failure.
                val done = registration.withLock {
                    if (!canRegister(scope, request)) return@withLock true
                    try {
                        synchronizeRegistration(scope, token, request)
                        true
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        false
                    }
                }
                updateStatus()
                if (done) return@launch
            }
        }
    }

    /** Hands a received push event to the ledger after fencing a changed login. */
    fun receive(event: NativePushEvent) {
        if (!configured) return
        // Fencing first makes the ledger judge the event against the current login.
        ledger.fenceChangedLogin()
        ledger.receive(event)
    }

    /** Fences push state after a login change and refreshes the status. */
    fun loginChanged() {
        if (configured) ledger.fenceChangedLogin()
        updateStatus()
    }

    /** Records a history interruption and notifies history observers. */
    fun historyWasInterrupted() {
        ledger.historyWasInterrupted()
        _historyChanges.update { it + 1 }
    }

    /** Consumes the pending history interruption signal. */
    fun takeHistoryInterruption(): Boolean = ledger.takeHistoryInterruption()

    /** The active binding, or null while push cannot be used. */
    fun activeBinding(): NativePushBinding? =
        if (configured && hasPlayServices() && surface.canPost()) ledger.activeBinding() else null

    /** Passes a dismissed notification to the ledger. */
    fun dismiss(ticket: String) = ledger.dismiss(ticket)

    /** Acknowledges a shown notification to the backend while it is still current. */
    fun shown(key: String, generation: Long) {
        // The ledger returns null when nothing should be acknowledged.
        val event = ledger.shown(key, generation) ?: return
        worker.launch {
            runCatching {
                // Failures are dropped. Acknowledgement is sent only if the event still matches
                // the ledger when the call runs.
                withCurrentLogin(event.binding.scope) { access ->
                    if (ledger.matches(event)) gateway.acknowledge(access, event)
                }
            }
        }
    }

    /** Resolves a notification activation through the backend. */
    fun resolveOpen(ticket: String): NativeOpenedPush? {
        // A ledger lookup miss or a failed backend resolve both yield null.
        val event = ledger.open(ticket) ?: return null
        val target = runCatching {
            withCurrentLogin(event.binding.scope) { access -> gateway.resolve(access, event) }
        }.getOrNull() ?: return null
        // Also rejects targets that are no longer current, have a non-positive aroundSequence or
        // cannot be navigated. A chatId such as "sch_1" is accepted only when its chat type is
        // Secret.
        return if (!ledger.matches(event) || target.aroundSequence <= 0L) {
            null
        } else if (NotificationNavigationTarget.from(target.chatId, target.messageId) == null) {
            null
        } else if (target.chatId.startsWith("sch_") && target.chatType != NativePushChatType.Secret) {
            null
        } else {
            NativeOpenedPush(event, target)
        }
    }

    /**
     * Lets callers re-check that an opened push is still current, for example before acting on it.
     */
    fun isCurrent(opened: NativeOpenedPush): Boolean = ledger.matches(opened.event)

    /** Disables the local binding and revokes it on the server on a best-effort basis for sign-out. */
    fun suspendForLogout() = suspendBinding(rejectCurrentLogin = true)

    /**
     * Bumping the counter makes in-flight registrations stale. Revocation is chosen only when the
     * invalidated binding is active and belongs to the current login's scope, and it runs off the
     * lock on the worker with the current token and no refresh retry.
     */
    private fun suspendBinding(rejectCurrentLogin: Boolean) {
        val retirement = synchronized(sessionStore.mutationLock) {
            registrationRequest.incrementAndGet()
            val login = currentLogin()
            if (rejectCurrentLogin && login != null) {
                signedOutScope = login.scope
            }
            val transaction = ledger.invalidate() ?: return@synchronized null
            val binding = transaction.binding
            if (
                login != null &&
                binding != null &&
                binding.active &&
                binding.scope == login.scope
            ) {
                Triple(login.token, transaction.proof, binding)
            } else {
                null
            }
        }
        if (retirement != null) {
            val (token, proof, binding) = retirement
            worker.launch {
                runCatching { gateway.revoke(token, proof, binding) }
            }
        }
        updateStatus()
    }

    /**
     * Returns early when the ledger refuses to start, or when an active binding already has this
     * scope and fingerprint. The previous installation receipt is sent so the server can replace
     * it.
     */
    private fun synchronizeRegistration(scope: String, token: String, request: Long) {
        val transaction = ledger.startRegistration() ?: return
        val fingerprint = digestNativePush("target", token)
        val existing = transaction.binding
        if (
            existing != null &&
            existing.active &&
            existing.scope == scope &&
            existing.targetFingerprint == fingerprint
        ) {
            return
        }
        val prior = existing?.let {
            NativeInstallationReceipt(it.installationId, it.generation)
        }
        val receipt = try {
            withCurrentLogin(scope) { access ->
                gateway.register(access, transaction.proof, prior, fingerprint)
            }
        } catch (failure: NativePushHttpFailure) {
            if (failure.status != 409) throw failure
            val recovered = withCurrentLogin(scope) { access ->
                gateway.installation(access, transaction.proof)
            }
            withCurrentLogin(scope) { access ->
                gateway.register(access, transaction.proof, recovered, fingerprint)
            }
        }
        // The binding is confirmed only if this request is still current. A refused confirmation
        // makes check throw, and the retry loop counts that as a failed attempt.
        synchronized(sessionStore.mutationLock) {
            if (canRegister(scope, request)) {
                check(
                    ledger.confirmBinding(
                        expectedScope = scope,
                        proof = transaction.proof,
                        binding = NativePushBinding(
                            installationId = receipt.installationId,
                            generation = receipt.generation,
                            scope = scope,
                            targetFingerprint = fingerprint,
                            active = true,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Requires all three: this request is the newest, the login still has this scope and it was
     * not signed out, and posting is allowed.
     */
    private fun canRegister(scope: String, request: Long): Boolean =
        registrationRequest.get() == request &&
            currentLogin()?.let { it.scope == scope && scope != signedOutScope } == true &&
            surface.canPost()

    /**
     * Throws a 401 failure when there is no login or its scope differs. On a 401 it refreshes once
     * and replays the call only if the scope is unchanged, the refresh authenticated and the token
     * actually changed, so the call runs at most twice.
     */
    private fun <T> withCurrentLogin(scope: String, call: (String) -> T): T {
        val initial = currentLogin()
        if (initial == null || initial.scope != scope) {
            throw NativePushHttpFailure(401)
        }
        return try {
            call(initial.token)
        } catch (failure: NativePushHttpFailure) {
            if (failure.status != 401 || currentLogin()?.scope != scope) throw failure
            val refreshed = auth.refreshAfterUnauthorized(initial.token)
            if (refreshed !is SessionState.Authenticated) throw failure
            val current = currentLogin() ?: throw failure
            if (current.scope != scope || current.token == initial.token) throw failure
            // Replays the call once with the refreshed token.
            call(current.token)
        }
    }

    /**
     * Any missing piece (tokens, access token, claims, identity or session id) gives null.
     */
    private fun currentLogin(): Login? {
        val tokens = sessionStore.load() ?: return null
        val access = tokens.accessToken ?: return null
        val identity = readAccessTokenClaims(access)?.identity ?: return null
        val session = identity.sessionId ?: return null
        // The scope digests the gateway base URL, the subject and the session id, so a new session
        // for the same subject gets a new scope.
        return Login(
            scope = digestNativePush("session", AppConfig.defaultGatewayBaseUrl, identity.subject, session),
            token = access,
        )
    }

    private fun updateStatus() {
        // The first failing check wins, for example a missing permission hides a blocked channel.
        _status.value = when {
            !configured -> R.string.native_push_status_not_set_up
            !hasPlayServices() -> R.string.native_push_status_no_services
            !surface.permissionGranted() -> R.string.native_push_status_permission_blocked
            !surface.channelEnabled() -> R.string.native_push_status_channel_blocked
            ledger.activeBinding() == null -> R.string.native_push_status_waiting
            else -> R.string.native_push_status_active
        }
    }

    /**
     * Reports whether the Play services package is installed and enabled; a missing package throws
     * inside runCatching and gives false.
     */
    private fun hasPlayServices(): Boolean = runCatching {
        context.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
    }.getOrDefault(false)

    /**
     * Pairs the derived scope with the access token used for gateway calls.
     */
    private data class Login(val scope: String, val token: String)
}
