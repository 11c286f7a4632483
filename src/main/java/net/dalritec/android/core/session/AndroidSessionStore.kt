/*
 * Builds the platform session store from shared preferences and a Keystore protector, and retries
 * a key-dependent operation once after resetting an invalidated key.
 */
package net.dalritec.android.core.session

import android.content.Context

private const val SessionPreferencesName = "dalritec_session"

/** Returns the process-local platform-backed session store. */
fun sharedAndroidSessionStore(context: Context): VersionedSessionStore =
    AndroidSessionStoreOwner.get(context.applicationContext)

fun createAndroidSessionStore(context: Context): SessionStore {
    val appContext = context.applicationContext!!
    return PersistentSessionStore(
        storage = SharedPreferencesSessionStorage(appContext),
        protector = AndroidKeystoreSessionProtector("net.dalritec.android.session_tokens"),
    )
}

internal fun <T> retryWithFreshSessionKey(resetKey: () -> Unit, encrypt: () -> T): T =
    try {
        encrypt()
    } catch (_: InvalidSessionKeyException) {
        // If the second attempt fails again, or any other error occurs, the exception goes to the
        // caller.
        resetKey()
        encrypt()
    }
