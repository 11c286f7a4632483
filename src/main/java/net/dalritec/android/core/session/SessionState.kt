/*
 * Three possible results of reading stored session tokens, including unavailable storage.
 */
package net.dalritec.android.core.session

sealed interface SessionState {
    data object LoggedOut : SessionState
    data object StorageUnavailable : SessionState
    data class Authenticated(val tokens: StoredSessionTokens) : SessionState
}
