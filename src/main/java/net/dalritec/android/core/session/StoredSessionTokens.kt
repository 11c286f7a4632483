/*
 * Serializable access and refresh token pair that a session store persists.
 */
package net.dalritec.android.core.session

import kotlinx.serialization.Serializable

@Serializable
data class StoredSessionTokens(
    val accessToken: String,
    val refreshToken: String
)
