package net.dalritec.android.core.session

/**
 * String key-value persistence. The session store treats a null from getString as no saved
 * session.
 */
interface SessionKeyValueStorage {
    fun getString(key: String): String?

    fun putString(
        key: String,
        value: String,
    )

    fun remove(key: String)
}
