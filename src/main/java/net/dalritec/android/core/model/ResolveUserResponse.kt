/*
 * Serializable response whose single field is a user id, mapped from the serialized name user_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResolveUserResponse(
    @SerialName("user_id") val userId: String,
)
