/*
 * Serializes a refresh token under the JSON key refresh_token.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshSessionRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
