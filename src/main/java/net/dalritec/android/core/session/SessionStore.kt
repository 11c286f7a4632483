/*
 * Contract for loading, replacing and clearing tokens; readState maps absent tokens to LoggedOut.
 */
package net.dalritec.android.core.session

interface SessionStore {
    fun load(): StoredSessionTokens?
    fun readState(): SessionState = load()
        ?.let(SessionState::Authenticated)
        ?: SessionState.LoggedOut

    fun replace(tokens: StoredSessionTokens)

    fun clear()
}
