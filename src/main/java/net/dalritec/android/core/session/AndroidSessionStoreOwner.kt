package net.dalritec.android.core.session

import android.content.Context

/**
 * Keeps one platform-backed session store for the current process, created
 * from the first application [Context] it is asked with.
 */
internal object AndroidSessionStoreOwner {
    private var store: VersionedSessionStore? = null

    /**
     * Synchronized so concurrent first calls share one store; contexts passed after the first are
     * ignored.
     */
    @Synchronized
    fun get(applicationContext: Context): VersionedSessionStore =
        store ?: VersionedSessionStore { createAndroidSessionStore(applicationContext) }
            .also { store = it }
}
