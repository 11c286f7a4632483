/*
 * Keeps a realtime connection open under a foreground service while background notifications are
 * allowed, turning thread events into posted notifications and forwarding them to
 * `foregroundEvents` while the app is in front. A `Run` binds one session generation, one token
 * identity and one notification inbox. `prepareRun` creates it under the session store's lock,
 * `requestServiceStart` asks the system for `RealtimeBackgroundService`, and that service's
 * `attach` call opens the `RealtimeClient`. Client callbacks and watchers compare their captured
 * run with the current one and re-check generation and identity, so a logout or account switch
 * silences them. `disconnect` is the shared teardown for watchers, client, service and, unless
 * told otherwise, the stored inbox and its notifications.
 */
package net.dalritec.android.feature.notifications

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.dalritec.android.R
import net.dalritec.android.core.config.AppConfig
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayHttpClient
import net.dalritec.android.core.network.gatewayClientBuilder
import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.session.sameAccessTokenSession
import net.dalritec.android.core.session.sharedAndroidSessionStore
import net.dalritec.android.feature.auth.GatewayAuthGateway
import net.dalritec.android.feature.thread.OkHttpRealtimeSocketFactory
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadRealtimeEvent

internal class RealtimeBackgroundDelivery(
    private val context: Context,
) : BackgroundNotificationDelivery {
    private val sessionStore = sharedAndroidSessionStore(context)
    private val surface = AndroidNativePushSurface(context)
    /**
     * `checkNotNull` makes construction throw `IllegalStateException` if the system service is
     * absent, so later code never null-checks these managers.
     */
    private val manager = checkNotNull(context.getSystemService(NotificationManager::class.java))
    private val power = checkNotNull(context.getSystemService(PowerManager::class.java))
    private val keyguard = checkNotNull(context.getSystemService(KeyguardManager::class.java))
    private val consent = backgroundNotificationConsent(context)
    private val inboxStorage = RealtimeNotificationStorage(context)
    /**
     * `SupervisorJob` keeps one failing child from cancelling the other coroutines.
     * `Main.immediate` runs a launch that starts on the main thread at once instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Redirects are refused. The 20-second ping lets OkHttp notice a silent dead websocket and
     * close it, which reaches `onClose`.
     */
    private val http = gatewayClientBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * A non-empty set is one of the three conditions `isForeground` needs.
     */
    private val resumedActivities = mutableSetOf<Activity>()
    private var realtime: RealtimeClient? = null
    private var service: RealtimeBackgroundService? = null
    private var sessionWatch: Job? = null
    private var permissionWatch: Job? = null
    /**
     * The current run, or null when idle. Callbacks and watchers check `run === active` to tell
     * whether they have been superseded.
     */
    @Volatile
    private var run: Run? = null
    private val _state = MutableStateFlow(
        BackgroundNotificationState(
            status = R.string.realtime_background_off,
            action = R.string.realtime_background_start,
        ),
    )
    override val state: StateFlow<BackgroundNotificationState> = _state.asStateFlow()
    /**
     * With 32 extra slots, `tryEmit` succeeds without suspending until 32 events wait on a slow
     * collector. After that it returns false and the event is lost.
     */
    private val _foregroundEvents = MutableSharedFlow<ThreadRealtimeEvent>(extraBufferCapacity = 32)
    override val foregroundEvents: SharedFlow<ThreadRealtimeEvent> = _foregroundEvents.asSharedFlow()
    /**
     * Built only on first use, which is a token refresh after an unauthorized reply. It shares
     * `http` but adds a 10-second limit per call.
     */
    private val auth by lazy {
        SessionRepository(
            gateway = GatewayAuthGateway(
                GatewayApi(
                    GatewayHttpClient(
                        okHttpClient = http
                            .newBuilder()
                            .callTimeout(10, TimeUnit.SECONDS)
                            .build(),
                    ),
                ),
            ),
            sessionStore = sessionStore,
        )
    }

    /**
     * A resume may start a run through `refreshAvailability` when consent can be restored.
     */
    override fun activityResumed(activity: Activity) {
        resumedActivities += activity
        refreshAvailability()
    }

    override fun activityPaused(activity: Activity) {
        resumedActivities -= activity
    }

    /**
     * With no run, a service start is requested only when nothing is blocked, the app is in front
     * and stored consent authorizes a restore. Otherwise the idle state is shown. With a run, a
     * retired login calls `stop`, which also clears consent. A permission block or definite
     * consent stop calls only `disconnect`, which leaves consent in place.
     */
    override fun refreshAvailability() {
        val active = run
        val blocked = permissionProblem()
        if (active == null) {
            val prepared = if (blocked == null && isForeground()) prepareRun() as? RunPreparation.Ready else null
            if (prepared == null) {
                showIdle(blocked)
            } else {
                requestServiceStart(prepared.run)
            }
            return
        }
        if (isLoginRetired(active)) {
            stop()
            return
        }
        if (blocked != null || consent.hasDefinitelyStopped(active.identity)) {
            disconnect()
        }
    }

    /**
     * Returns false when a run already exists, the app is not in front, permission is blocked, or
     * preparation fails. True only means the service start was requested.
     */
    override fun start(expectedToken: String): Boolean {
        if (run != null) return false
        if (!isForeground()) return false
        permissionProblem()?.let { blocked ->
            showIdle(blocked)
            return false
        }
        // `expectedToken` makes preparation reject the request unless the stored session is the
        // one the caller saw, and it enables consent for that identity.
        val prepared = prepareRun(expectedToken) as? RunPreparation.Ready ?: return false
        return requestServiceStart(prepared.run)
    }

    private fun requestServiceStart(active: Run): Boolean {
        // Refuses to start the service for a run that was replaced or disconnected after it was
        // prepared.
        if (run !== active) return false
        updateConnection(R.string.realtime_background_connecting)
        val intent = Intent(context, RealtimeBackgroundService::class.java).setAction(StartAction)
        // `startForegroundService` can throw, for instance when the system forbids a start. Any
        // exception counts as failure, which tears the run down and shows the start-failed status.
        val started = runCatching { ContextCompat.startForegroundService(context, intent) }.isSuccess
        if (!started) {
            disconnect()
            _state.value =
                BackgroundNotificationState(
                    status = R.string.realtime_background_start_failed,
                    action = R.string.realtime_background_start,
                )
            return false
        }
        return true
    }

    private fun prepareRun(expectedToken: String? = null): RunPreparation {
        // Reading the session, enabling consent, authorizing the restore and recording the
        // generation all happen under one hold of `mutationLock`. No session change can fall
        // between these steps.
        val active = synchronized(sessionStore.mutationLock) {
            val currentState: SessionState.Authenticated?
            if (expectedToken != null) {
                currentState = sessionStore.readState() as? SessionState.Authenticated
                val token = currentState?.tokens?.accessToken ?: return RunPreparation.Rejected
                val identity = readAccessTokenClaims(token)?.identity ?: return RunPreparation.Rejected
                if (!sameAccessTokenSession(token, expectedToken) || !consent.enable(identity)) return RunPreparation.Rejected
            }
            else {
                currentState = null
            }
            val prepared = when (
                val authorization = consent.authorizeRestore {
                    currentState ?: sessionStore.readState()
                }
            ) {
                is BackgroundRestoreAuthorization.Ready -> authorization
                BackgroundRestoreAuthorization.StorageUnavailable -> return RunPreparation.StorageUnavailable
                BackgroundRestoreAuthorization.Rejected -> return RunPreparation.Rejected
            }
            val inbox = openInbox(prepared.identity, prepared.scope)
            // `run` is assigned inside the lock, so any later holder that compares generations
            // sees this run.
            Run(
                generation = sessionStore.generation,
                identity = prepared.identity,
                inbox = inbox,
            ).also { run = it }
        }
        // Runs after the lock is released. It removes prefixed notifications whose tickets the
        // reopened inbox no longer holds.
        cancelOrphanedMessages(active.inbox.pendingTickets())
        // Started lazily so `sessionWatch` is assigned before the collector can run. A `stop()`
        // triggered by the first emission then finds and cancels this job.
        sessionWatch = scope.launch(start = CoroutineStart.LAZY) {
            sessionStore.generations.collect {
                if (run === active && isLoginRetired(active)) stop()
            }
        }
        sessionWatch?.start()
        return RunPreparation.Ready(active)
    }

    /**
     * Called by the service. When it was restarted with no run (`restoring`), a run is prepared
     * from stored consent. With `StorageUnavailable` the service is kept and told to wait for
     * login. Otherwise an attachment without a run is rejected.
     */
    fun attach(owner: RealtimeBackgroundService, restoring: Boolean): RealtimeServiceAttachment {
        if (permissionProblem() != null) {
            disconnect()
            return RealtimeServiceAttachment.Rejected
        }
        val active = when (val existing = run) {
            null -> if (restoring) {
                when (val prepared = prepareRun()) {
                    is RunPreparation.Ready -> prepared.run
                    RunPreparation.Rejected -> {
                        disconnect()
                        return RealtimeServiceAttachment.Rejected
                    }
                    RunPreparation.StorageUnavailable -> {
                        this.service = owner
                        return RealtimeServiceAttachment.WaitingForLogin
                    }
                }
            } else {
                return RealtimeServiceAttachment.Rejected
            }
            else -> existing
        }
        val state = loginState(active)
        if (
            state == SessionState.LoggedOut ||
            consent.hasDefinitelyStopped(active.identity)
        ) {
            disconnect()
            return RealtimeServiceAttachment.Rejected
        }
        val currentService = this.service
        val client = realtime
        // The client already exists, so the call is idempotent for the same service, and a second
        // service instance is rejected.
        if (currentService != null && client != null) return if (currentService === owner) {
            RealtimeServiceAttachment.Attached
        } else {
            RealtimeServiceAttachment.Rejected
        }
        this.service = owner
        _state.value =
            BackgroundNotificationState(
                status = R.string.realtime_background_connecting,
                action = R.string.realtime_background_stop,
                ownsRealtime = true,
            )
        // `initialAccessToken` is taken from the state checked just above. Later tokens come from
        // `currentToken`, so a retired run supplies no token.
        realtime = RealtimeClient(
            gatewayBaseUrl = AppConfig.defaultGatewayBaseUrl,
            accessToken = { currentToken(active).orEmpty() },
            socketFactory = OkHttpRealtimeSocketFactory(http),
            onEvent = { event -> scope.launch { receive(active, event) } },
            onOpen = { changeConnection(active, R.string.realtime_background_connected, connected = true) },
            onClose = { changeConnection(active, R.string.realtime_background_reconnecting) },
            onDiagnostic = { changeConnection(active, R.string.realtime_background_reconnecting) },
            initialAccessToken = (state as? SessionState.Authenticated)?.tokens?.accessToken,
            refreshExpiredAccessToken = { token ->
                if (currentToken(active) == token) auth.refreshAfterUnauthorized(token)
            },
            shouldRetryMissingAccessToken = {
                !isLoginRetired(active) &&
                    !consent.hasDefinitelyStopped(active.identity)
            },
        ).also(RealtimeClient::connect)
        // Periodically re-check permissions and consent while this run stays active.
        permissionWatch = scope.launch {
            // Exits at once if the run was replaced before the coroutine began. Each 15-second
            // pass disconnects when permission or consent changed, then stops looping once the run
            // is gone.
            if (run !== active) return@launch
            delay(PermissionCheckIntervalMillis)
            while (true) {
                if (
                    run === active &&
                    (permissionProblem() != null || consent.hasDefinitelyStopped(active.identity))
                ) {
                    disconnect()
                }
                if (run !== active) return@launch
                delay(PermissionCheckIntervalMillis)
            }
        }
        return RealtimeServiceAttachment.Attached
    }

    /**
     * Ignores a service that is not the attached one. The inbox is preserved when a later restore
     * could resume. With no run, a `StorageUnavailable` restore counts as resumable, since only
     * `Rejected` excludes it.
     */
    fun detach(owner: RealtimeBackgroundService) {
        if (this.service !== owner) return
        this.service = null
        val active = run
        val shouldRestore = permissionProblem() == null && when (active) {
            null -> consent.authorizeRestore(sessionStore::readState) != BackgroundRestoreAuthorization.Rejected
            else -> !isLoginRetired(active) && !consent.hasDefinitelyStopped(active.identity)
        }
        disconnect(preserveInbox = shouldRestore)
    }

    override fun stop() {
        consent.clear()
        disconnect()
    }

    /**
     * `run` is cleared first, so in-flight callbacks fail their `run === active` checks while
     * teardown proceeds. Without `preserveInbox`, each inbox ticket is cancelled, storage is
     * emptied, and every prefixed notification is removed because the pending set is empty.
     */
    fun disconnect(preserveInbox: Boolean = false) {
        val active = run
        run = null
        sessionWatch?.cancel()
        sessionWatch = null
        permissionWatch?.cancel()
        permissionWatch = null
        realtime?.disconnect()
        realtime = null
        val currentService = service
        service = null
        if (!preserveInbox) {
            active?.inbox?.clear()?.forEach(::cancelMessage)
            inboxStorage.write(null)
            cancelOrphanedMessages(emptySet())
        }
        currentService?.stopConnection()
        showIdle(permissionProblem())
    }

    /**
     * Consumes the ticket and cancels its notification. If the snapshot cannot be stored, it
     * returns null rather than an open target. `isCurrent` lets the caller later confirm the same
     * generation, identity and consent before acting.
     */
    override fun open(ticket: String): BackgroundNotificationOpen? =
        withCurrentInbox { inbox, identity, generation ->
            inbox.consume(ticket)?.also {
                cancelMessage(ticket)
                if (!inboxStorage.write(inbox.snapshot())) return@withCurrentInbox null
            }?.let { open ->
                BackgroundNotificationOpen(
                    target = open,
                    isCurrent = {
                        synchronized(sessionStore.mutationLock) {
                            sessionStore.generation == generation &&
                                loginIdentity() == identity &&
                                consent.allows(identity)
                        }
                    },
                )
            }
        }

    /**
     * The notification is cancelled even when the inbox no longer knows the ticket.
     */
    fun dismiss(ticket: String) {
        withCurrentInbox { inbox, _, _ ->
            inbox.consume(ticket)?.let { inboxStorage.write(inbox.snapshot()) }
        }
        cancelMessage(ticket)
    }

    /**
     * Uses the live run's inbox only while it still has a current token. Otherwise it reopens one
     * from storage under the identity's active consent scope. The action runs while the lock is
     * held.
     */
    private fun <T> withCurrentInbox(action: (RealtimeNotificationInbox, AccessTokenIdentity, Long) -> T?): T? =
        synchronized(sessionStore.mutationLock) {
            val identity = loginIdentity() ?: return null
            val inbox = run?.takeIf { currentToken(it) != null }?.inbox ?: restoreInbox(identity)
                ?: return null
            action(inbox, identity, sessionStore.generation)
        }

    private fun loginIdentity(): AccessTokenIdentity? =
        sessionStore.load()?.accessToken?.let(::readAccessTokenClaims)?.identity

    /**
     * Posting happens under `mutationLock`. The nested `dismiss` call takes the same monitor
     * again, which JVM monitors allow for the same thread.
     */
    private fun receive(active: Run, event: ThreadRealtimeEvent) {
        if (permissionProblem() != null) {
            if (run === active) disconnect()
            return
        }
        synchronized(sessionStore.mutationLock) {
            if (currentToken(active) == null) return
            val foreground = isForeground()
            val revision = active.inbox.revision
            val alert = active.inbox.receive(event, foreground)
            // Storage is written only when the inbox revision changed. An unchanged inbox counts
            // as stored.
            val stored = revision == active.inbox.revision || inboxStorage.write(active.inbox.snapshot())
            if (foreground) _foregroundEvents.tryEmit(event)
            if (alert == null) return
            alert.replacedTicket?.let(::cancelMessage)
            // A ticket whose inbox change could not be persisted is consumed again, so the inbox
            // never holds a ticket that storage lacks.
            if (!stored) {
                active.inbox.consume(alert.ticket)
                return
            }
            if (
                !surface.postMessage(
                    tag = tag(alert.ticket),
                    retainUntil = alert.retainUntil,
                    open = pending(alert.ticket, dismiss = false, flags = PostIntentFlags),
                    dismiss = pending(alert.ticket, dismiss = true, flags = PostIntentFlags),
                )
            ) {
                // If posting fails, the ticket is dismissed, removing it from both inbox and
                // storage.
                dismiss(alert.ticket)
            }
        }
    }

    private fun restoreInbox(identity: AccessTokenIdentity): RealtimeNotificationInbox? =
        consent.activeScope(identity)?.let { scope -> openInbox(identity, scope) }

    private fun openInbox(identity: AccessTokenIdentity, scope: String): RealtimeNotificationInbox =
        RealtimeNotificationInbox(
            currentUserId = identity.subject,
            saved = inboxStorage.read(),
            scope = scope,
        )

    /**
     * Cancels each active notification whose tag has the message prefix and matches no pending
     * ticket. Untagged or foreign notifications are left alone.
     */
    private fun cancelOrphanedMessages(pendingTickets: Set<String>) {
        val pendingTags = pendingTickets.mapTo(mutableSetOf(), ::tag)
        manager.activeNotifications
            .mapNotNull { notification ->
                val tag = notification.tag ?: return@mapNotNull null
                tag.takeIf { it.startsWith(MessageTagPrefix) && it !in pendingTags }
                    ?.let { notification to it }
            }
            .forEach { (notification, tag) -> manager.cancel(tag, notification.id) }
    }

    private fun isLoginRetired(active: Run): Boolean = loginState(active) == SessionState.LoggedOut

    private fun currentToken(active: Run): String? =
        (loginState(active) as? SessionState.Authenticated)
            ?.tokens
            ?.accessToken
            ?.takeIf { consent.allows(active.identity) }

    /**
     * Reports `LoggedOut` for a superseded run, a changed generation, or an authenticated token
     * with a different identity. For example, a login into another account bumps the generation,
     * so an older run reads as logged out.
     */
    private fun loginState(active: Run): SessionState =
        synchronized(sessionStore.mutationLock) {
            if (run !== active || sessionStore.generation != active.generation) {
                return SessionState.LoggedOut
            }
            val state = sessionStore.readState()
            if (
                state is SessionState.Authenticated &&
                readAccessTokenClaims(state.tokens.accessToken)?.identity != active.identity
            ) {
                SessionState.LoggedOut
            } else {
                state
            }
        }

    /**
     * Requires a resumed activity, an interactive screen and an unlocked device.
     */
    private fun isForeground(): Boolean = resumedActivities.isNotEmpty() && power.isInteractive && !keyguard.isDeviceLocked

    /**
     * Notification permission is checked first. The indicator channel is created before its
     * importance is read, because a missing channel would give null and pass as unblocked.
     */
    private fun permissionProblem(): Int? {
        if (!surface.permissionGranted()) return R.string.native_push_status_permission_blocked
        createIndicatorChannel(context, manager)
        return when {
            !surface.channelEnabled() -> R.string.native_push_status_channel_blocked
            manager.getNotificationChannel(IndicatorChannel)?.importance == NotificationManager.IMPORTANCE_NONE ->
                R.string.native_push_status_channel_blocked
            else -> null
        }
    }

    /**
     * Launched on `scope`, so the check runs on the main thread. Updates for a run that lost its
     * token are dropped.
     */
    private fun changeConnection(active: Run, status: Int, connected: Boolean = false) {
        scope.launch {
            if (currentToken(active) != null) updateConnection(status, connected)
        }
    }

    private fun updateConnection(status: Int, connected: Boolean = false) {
        _state.value =
            BackgroundNotificationState(
                status = status,
                action = R.string.realtime_background_stop,
                ownsRealtime = true,
                connected = connected,
            )
        // If the service cannot show the indicator, the whole run is torn down.
        service?.let { current ->
            if (runCatching { current.showIndicator(status) }.isFailure) disconnect()
        }
    }

    /**
     * A failed pending consent stop takes priority and offers a start action only when nothing is
     * blocked. A block shows its own status with no action.
     */
    private fun showIdle(blockedStatus: Int?) {
        _state.value = when {
            !consent.retryPendingStop() -> BackgroundNotificationState(
                status = R.string.realtime_background_stop_failed,
                action = R.string.realtime_background_start.takeIf { blockedStatus == null },
            )
            blockedStatus != null -> BackgroundNotificationState(status = blockedStatus)
            else -> BackgroundNotificationState(
                status = R.string.realtime_background_off,
                action = R.string.realtime_background_start,
            )
        }
    }

    /**
     * `FindIntentFlags` includes `FLAG_NO_CREATE`, so `pending` returns null when no matching
     * intent exists and nothing is cancelled.
     */
    private fun cancelMessage(ticket: String) {
        surface.cancelMessage(tag(ticket))
        pending(ticket, dismiss = false, flags = FindIntentFlags)?.cancel()
        pending(ticket, dismiss = true, flags = FindIntentFlags)?.cancel()
    }

    private fun pending(ticket: String, dismiss: Boolean, flags: Int): PendingIntent? =
        nativePushPendingIntent(
            context,
            ticket,
            flags,
            if (dismiss) RealtimeBackgroundDismissReceiver::class.java else null,
        )

    /**
     * The prefix marks notifications as this class's messages for `cancelOrphanedMessages`. The
     * rest comes from `digestNativePush` applied to the ticket.
     */
    private fun tag(ticket: String): String = MessageTagPrefix + digestNativePush("notification", ticket)

    /**
     * Compared by reference, not by value, to tell one run from the next.
     */
    private class Run(
        val generation: Long,
        val identity: AccessTokenIdentity,
        val inbox: RealtimeNotificationInbox,
    )

    /**
     * `prepareRun`'s outcome. `StorageUnavailable` lets `attach` wait instead of rejecting.
     */
    private sealed interface RunPreparation {
        data class Ready(val run: Run) : RunPreparation
        data object Rejected : RunPreparation
        data object StorageUnavailable : RunPreparation
    }

    private companion object {
        /**
         * Used only to look up existing intents for cancellation, never to create them.
         */
        const val FindIntentFlags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        const val MessageTagPrefix = "pushlab-"
        /**
         * 15 seconds between permission and consent checks.
         */
        const val PermissionCheckIntervalMillis = 15_000L
        /**
         * `FLAG_UPDATE_CURRENT` lets a re-posted ticket replace the extras of an intent that
         * already exists.
         */
        const val PostIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
