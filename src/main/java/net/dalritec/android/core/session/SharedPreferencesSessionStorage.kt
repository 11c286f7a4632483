/*
 * Implements session key-value storage over a private SharedPreferences file, opened only on first
 * access.
 */
package net.dalritec.android.core.session

import android.content.Context

internal class SharedPreferencesSessionStorage(
    context: Context
) : SessionKeyValueStorage {
    private val preferences by lazy {
        context.getSharedPreferences(
            PreferencesName,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Returns null when the key was never written or has been removed.
     */
    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        // commit writes synchronously and reports success, so a failed write surfaces as
        // IllegalStateException rather than being lost.
        if (!preferences.edit().putString(key, value).commit()) {
            error("failed to persist session payload")
        }
    }

    override fun remove(key: String) {
        if (!preferences.edit().remove(key).commit()) {
            error("failed to clear session payload")
        }
    }

    private companion object {
        const val PreferencesName = "dalritec_session"
    }
}
