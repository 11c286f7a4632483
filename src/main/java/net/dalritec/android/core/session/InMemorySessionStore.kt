/*
 * Keeps session tokens only in a field, so they are lost when the instance goes.
 */
package net.dalritec.android.core.session

class InMemorySessionStore(
    initial: StoredSessionTokens? = null,
) : SessionStore {
    private var tokens = initial

    override fun load(): StoredSessionTokens? = tokens

    override fun replace(tokens: StoredSessionTokens) {
        this.tokens = tokens
    }

    override fun clear() {
        tokens = null
    }
}
