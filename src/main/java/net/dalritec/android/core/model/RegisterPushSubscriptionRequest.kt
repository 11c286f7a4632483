/*
 * Serializes a push endpoint with its public key and auth token as snake_case JSON fields.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushSubscriptionRequest(
    val endpoint: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("auth_token") val authToken: String,
)
