/*
 * Wraps a lazily created SessionStore and counts session generations, published as a StateFlow,
 * with every store operation serialized on mutationLock. A generation ends when replace starts an
 * unrelated session or clear retires the store.
 */
package net.dalritec.android.core.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VersionedSessionStore(createDelegate: () -> SessionStore) : SessionStore {
    private val delegate by lazy(createDelegate)
    val mutationLock = Any()
    val authenticationLock = Any()
    private val _generations = MutableStateFlow(0L)
    /**
     * Set by clear and reset by replace; while true, reads ignore the delegate even if its clear
     * failed.
     */
    private var locallyRetired = false
    val generation: Long get() = _generations.value
    val generations: StateFlow<Long> = _generations.asStateFlow()

    override fun load(): StoredSessionTokens? =
        synchronized(mutationLock) {
            if (locallyRetired) null else delegate.load()
        }

    override fun readState(): SessionState =
        synchronized(mutationLock) {
            if (locallyRetired) SessionState.LoggedOut else delegate.readState()
        }

    override fun replace(tokens: StoredSessionTokens): Unit =
        synchronized(mutationLock) {
            val previousAccessToken =
                if (locallyRetired) null else delegate.load()?.accessToken
            delegate.replace(tokens)
            locallyRetired = false
            // A new generation starts unless the tokens continue the same session.
            if (previousAccessToken == null ||
                !sameAccessTokenSession(previousAccessToken, tokens.accessToken)
            ) {
                _generations.value += 1L
            }
        }

    override fun clear(): Unit =
        synchronized(mutationLock) {
            val alreadyRetired = locallyRetired
            locallyRetired = true
            try {
                delegate.clear()
            } finally {
                // Incrementing in finally ends the generation even when delegate.clear throws; a
                // second clear leaves it unchanged, so 3 becomes 4 only once.
                if (!alreadyRetired) {
                    _generations.value += 1L
                }
            }
        }
}
