package net.dalritec.android.core.session

/**
 * Per-session data that the repository clears together with the stored tokens.
 */
interface SessionPreferences {
    fun clear()
}
