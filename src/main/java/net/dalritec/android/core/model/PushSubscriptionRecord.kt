/*
 * Serializable value for one user's push subscription, binding snake_case JSON keys to camelCase
 * properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding throws when any key is missing.
 */
@Serializable
data class PushSubscriptionRecord(
    @SerialName("user_id")
    val userId: String,
    val endpoint: String,
    @SerialName("public_key")
    val publicKey: String,
    @SerialName("auth_token")
    val authToken: String,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("updated_at")
    val updatedAt: String,
)
