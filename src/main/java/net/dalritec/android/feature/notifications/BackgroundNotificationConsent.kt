/*
 * Decides whether background notifications are allowed for a session by storing an opt-in scope,
 * derived from the gateway, the token subject and the session id, through injected read and write
 * functions. A separate stop fence flag records that background use was stopped. enable writes the
 * scope and lowers the fence. clear raises the fence before erasing the scope, and the cached
 * stopState makes later reads report Missing even if the erase failed. Readers compare the stored
 * scope with the one derived from the current identity and keep unreadable storage apart from a
 * stop.
 */
package net.dalritec.android.feature.notifications

import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.readAccessTokenClaims

internal class BackgroundNotificationConsent(
    private val gateway: String,
    private val readScope: () -> String?,
    private val writeScope: (String?) -> Boolean,
    private val readStopFence: () -> Boolean,
    private val writeStopFence: (Boolean) -> Boolean,
) {
    /**
     * Found holds a scope that passed isNativePushKey. Missing means there is no usable opt-in.
     * Unavailable means storage could not be read, which is not the same as a stop.
     */
    private sealed interface StoredOptIn {
        data class Found(val scope: String) : StoredOptIn
        data object Missing : StoredOptIn
        data object Unavailable : StoredOptIn
    }

    /**
     * Unknown: the fence is not read yet, or reading it failed. None: no stop. Unsaved: a stop is
     * requested but nothing is persisted. Fenced: the fence is stored, but the scope may remain.
     * Cleared: the scope is erased.
     */
    private enum class StopState { Unknown, None, Unsaved, Fenced, Cleared }

    private var stopState = StopState.Unknown

    @Synchronized
    fun enable(identity: AccessTokenIdentity): Boolean {
        // An identity without a session id has no scope, so this returns false without touching
        // storage.
        val next = scope(identity) ?: return false
        // If writeScope fails, the fence write is skipped. Any failure runs clear() so a partial
        // opt-in cannot remain usable.
        return (writeScope(next) && writeStopFence(false)).also { stored ->
            if (stored) stopState = StopState.None else clear()
        }
    }

    fun allows(identity: AccessTokenIdentity): Boolean =
        activeScope(identity) != null

    fun activeScope(identity: AccessTokenIdentity): String? {
        val stored = readStoredOptIn() as? StoredOptIn.Found ?: return null
        return stored.scope.takeIf { it == scope(identity) }
    }

    /**
     * Unreadable storage returns false because a stop cannot be confirmed. A scope for a different
     * session, or an identity without a session id, counts as stopped.
     */
    fun hasDefinitelyStopped(identity: AccessTokenIdentity): Boolean =
        when (val stored = readStoredOptIn()) {
            is StoredOptIn.Found -> stored.scope != scope(identity)
            StoredOptIn.Missing -> true
            StoredOptIn.Unavailable -> false
        }

    fun authorizeRestore(
        readSession: () -> SessionState,
    ): BackgroundRestoreAuthorization {
        val stored = readStoredOptIn()
        // A known stop rejects before session storage is read.
        if (stored == StoredOptIn.Missing) return BackgroundRestoreAuthorization.Rejected
        return when (val session = readSession()) {
            SessionState.StorageUnavailable -> BackgroundRestoreAuthorization.StorageUnavailable
            is SessionState.Authenticated -> {
                val token = session.tokens?.accessToken
                // A missing token, missing claims or a missing session id all reject.
                val identity = token?.let(::readAccessTokenClaims)?.identity
                    ?: return BackgroundRestoreAuthorization.Rejected
                val scope = scope(identity)
                    ?: return BackgroundRestoreAuthorization.Rejected
                when (stored) {
                    StoredOptIn.Missing -> BackgroundRestoreAuthorization.Rejected
                    // Session storage is readable here but opt-in storage is not, so this reports
                    // StorageUnavailable rather than Rejected.
                    StoredOptIn.Unavailable -> BackgroundRestoreAuthorization.StorageUnavailable
                    is StoredOptIn.Found -> if (stored.scope == scope) {
                        BackgroundRestoreAuthorization.Ready(identity, scope)
                    } else {
                        BackgroundRestoreAuthorization.Rejected
                    }
                }
            }
            else -> BackgroundRestoreAuthorization.Rejected
        }
    }

    @Synchronized
    fun clear(): Boolean {
        // A stored fence is loaded first. An existing Fenced state is kept so the fence is not
        // written again. Any other state, including Cleared, becomes Unsaved, and both writes are
        // repeated.
        loadStopFence()
        if (stopState != StopState.Fenced) stopState = StopState.Unsaved
        return persistPendingStop()
    }

    @Synchronized
    fun retryPendingStop(): Boolean {
        loadStopFence()
        return persistPendingStop()
    }

    private fun loadStopFence() {
        // The fence is read at most once per instance. A read that throws leaves Unknown so the
        // next call tries again.
        if (stopState != StopState.Unknown) return
        stopState = try {
            if (readStopFence()) StopState.Fenced else StopState.None
        } catch (e: Exception) {
            StopState.Unknown
        }
    }

    // Sets the stop fence before clearing the stored scope, so a failed clear still blocks background use.
    private fun persistPendingStop(): Boolean {
        if (stopState != StopState.Unsaved && stopState != StopState.Fenced) return true
        // Trace: from Unsaved, a fence write that succeeds followed by a failed erase gives Fenced
        // and true. If both fail, the result is Unsaved and false. If the erase succeeds, the
        // result is Cleared whatever happened to the fence.
        val fenced = stopState == StopState.Fenced || writeStopFence(true)
        val cleared = writeScope(null)
        stopState = when {
            cleared -> StopState.Cleared
            fenced -> StopState.Fenced
            else -> StopState.Unsaved
        }
        return stopState != StopState.Unsaved
    }

    @Synchronized
    private fun readStoredOptIn(): StoredOptIn {
        loadStopFence()
        // Any recorded stop reads as Missing without consulting the scope. An unreadable fence
        // reads as Unavailable.
        when (stopState) {
            StopState.Unknown -> return StoredOptIn.Unavailable
            StopState.None -> Unit
            StopState.Unsaved, StopState.Fenced, StopState.Cleared -> return StoredOptIn.Missing
        }
        val value = try {
            readScope()
        } catch (e: ClassCastException) {
            return StoredOptIn.Missing
        } catch (e: Exception) {
            return StoredOptIn.Unavailable
        }
        // A stored value that fails isNativePushKey is treated the same as no value.
        return if (value != null && isNativePushKey(value)) {
            StoredOptIn.Found(value)
        } else {
            StoredOptIn.Missing
        }
    }

    /**
     * Returns null when the identity has no session id, so that identity can never enable or match
     * an opt-in.
     */
    private fun scope(identity: AccessTokenIdentity): String? =
        identity.sessionId?.let { sessionId ->
            digestNativePush("pushlab-background-v1", gateway, identity.subject, sessionId)
        }
}
