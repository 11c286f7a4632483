/*
 * Keeps one authorized realtime socket open while started, and reopens it with doubling delays
 * after closes, failures or unusable tokens. connect, refreshConnection and disconnect run under
 * the instance lock. Socket callbacks and the reconnect coroutine take the same lock and compare a
 * generation counter, so events from superseded sockets are dropped. connect pins the token's
 * identity, and later tokens with another identity are refused.
 */
package net.dalritec.android.feature.thread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.readAccessTokenClaims

class RealtimeClient(
    private val gatewayBaseUrl: String,
    private val accessToken: () -> String,
    private val socketFactory: RealtimeSocketFactory = OkHttpRealtimeSocketFactory(),
    private val reconnectDelayMillis: Long = DefaultReconnectDelayMillis,
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val onEvent: (ThreadRealtimeEvent) -> Unit = {},
    private val onOpen: () -> Unit = {},
    private val onClose: () -> Unit = {},
    private val onDiagnostic: (String) -> Unit = {},
    private val initialAccessToken: String? = null,
    internal val refreshExpiredAccessToken: (suspend (String) -> Unit)? = null,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
    private val shouldRetryMissingAccessToken: () -> Boolean = { false },
    private val onReconnect: () -> Unit = {}
) {
    private var socket: RealtimeSocket? = null
    // Starts true, so connect is the way in; every callback and reconnect checks it.
    internal var stopped = true
    // Advanced whenever a socket is opened or abandoned; callbacks and reconnect jobs capture
    // their value and do nothing once it moves on.
    internal var connectionGeneration = 0L
    // Clamped to 1..10000 ms, e.g. 0 becomes 1 and 60000 becomes 10000.
    private val initialReconnectDelay = reconnectDelayMillis.coerceIn(1L, MaxReconnectDelayMillis)
    private var reconnectDelay = initialReconnectDelay
    internal var reconnectJob: Job? = null
    private var recoveringConnection = false
    // Null when the token can't be parsed, which turns the identity check off.
    private var sessionIdentity: AccessTokenIdentity? = null

    @Synchronized
    fun connect() {
        if (!stopped) return
        stopped = false
        reconnectDelay = initialReconnectDelay
        recoveringConnection = false
        sessionIdentity = readAccessTokenClaims(initialAccessToken ?: accessToken())?.identity
        openSocket()
    }

    @Synchronized
    fun refreshConnection() {
        if (stopped) return
        // Advancing the generation makes the old socket's callbacks no-ops and cancels any pending
        // reconnect.
        closeConnection()
        openSocket()
    }

    @Synchronized
    fun disconnect() {
        stopped = true
        closeConnection()
    }

    private fun closeConnection() {
        connectionGeneration += 1
        reconnectJob?.cancel()
        reconnectJob = null
        val current = socket
        socket = null
        current?.close()
    }

    internal fun openSocket() {
        val token = currentSessionToken()
        if (token == null) {
            // A blank token or one with a different identity opens nothing; retrying it is opt-in.
            if (shouldRetryMissingAccessToken()) scheduleReconnect()
            return
        }
        if (isExpired(token)) {
            // Retried only when a refresher exists, because the reconnect job calls it before
            // reopening.
            if (refreshExpiredAccessToken != null) scheduleReconnect()
            return
        }
        val url = resolveRealtimeUrl(gatewayBaseUrl)
        if (url == null) {
            onDiagnostic("Realtime gateway URL is invalid")
            return
        }
        // Reserved before opening, so this socket's callbacks are tied to it.
        val generation = connectionGeneration + 1
        connectionGeneration = generation
        val openedSocket = try {
            socketFactory.open(
                url = url,
            accessToken = token,
            listener = object : RealtimeSocketListener {
                override fun onOpen() = withCurrentConnection(generation) {
                    val wasRecovering = recoveringConnection
                    recoveringConnection = false
                    reconnectDelay = initialReconnectDelay
                    this@RealtimeClient.onOpen()
                    if (wasRecovering) {
                        // Checked again because the onOpen callback may have stopped or replaced
                        // the connection.
                        withCurrentConnection(generation) { onReconnect() }
                    }
                }

                override fun onMessage(text: String) = withCurrentConnection(generation) {
                    normalizeRealtimeEvent(text)?.let(onEvent)
                }

                override fun onClosed() = withCurrentConnection(generation) {
                    // Advancing the generation here also ignores any later callback from the dead
                    // socket.
                    finishConnection()
                    onClose()
                }

                override fun onFailure(error: Throwable) = withCurrentConnection(generation) {
                    finishConnection()
                    onDiagnostic("Realtime connection failed")
                }
            }
        )
        } catch (_: IllegalArgumentException) {
            onDiagnostic("Realtime request configuration is invalid")
            return
        }
        // A failure reported before open returns has already advanced the generation, so the
        // returned socket is closed rather than kept.
        if (stopped || generation != connectionGeneration) {
            openedSocket.close()
        } else {
            socket = openedSocket
        }
    }

    internal fun currentSessionToken(): String? {
        val token = accessToken().trim()
        if (token.isEmpty()) return null
        // A token whose identity differs from the one pinned at connect, or can't be read, counts
        // as missing.
        if (sessionIdentity != null &&
            readAccessTokenClaims(token)?.identity != sessionIdentity
        ) {
            return null
        }
        return token
    }

    internal fun isExpired(token: String): Boolean {
        val expiresAt = readAccessTokenClaims(token)?.expiresAtSeconds
        // Tokens without a readable expiry never count as expired; an expiry equal to now does,
        // e.g. 100 at now 100.
        return expiresAt != null && expiresAt <= nowEpochSeconds()
    }

    private fun withCurrentConnection(generation: Long, callback: () -> Unit) {
        synchronized(this) {
            if (!stopped && generation == connectionGeneration) callback()
        }
    }

    private fun finishConnection() {
        socket = null
        connectionGeneration += 1
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // At most one reconnect waits at a time; further failures meanwhile add none.
        if (stopped || reconnectJob != null) return
        recoveringConnection = true
        val generation = connectionGeneration
        val nextDelay = reconnectDelay
        // With the default 1000 ms the waits go 1000, 2000, 4000, 8000, then 10000 ms; onOpen and
        // connect reset them.
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(MaxReconnectDelayMillis)
        // Lazy start makes reconnectJob assigned before the body can run and clear it.
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            delay(nextDelay)
            val expiredToken = synchronized(this@RealtimeClient) {
                if (stopped || generation != connectionGeneration) return@launch
                currentSessionToken()?.takeIf(::isExpired)
            }
            // The refresh suspends outside the lock, so callbacks and disconnect aren't blocked;
            // the generation is checked again afterwards.
            if (expiredToken != null) refreshExpiredAccessToken?.invoke(expiredToken)
            synchronized(this@RealtimeClient) {
                if (!stopped && generation == connectionGeneration) {
                    // Cleared first so that a failure inside openSocket can schedule the next
                    // attempt.
                    reconnectJob = null
                    openSocket()
                }
            }
        }
        reconnectJob = job
        job.start()
    }

    private companion object {
        const val DefaultReconnectDelayMillis = 1_000L
        const val MaxReconnectDelayMillis = 10_000L
    }
}
