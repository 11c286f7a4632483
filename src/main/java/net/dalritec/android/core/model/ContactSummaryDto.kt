package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId, displayName and createdAt are required; the other profile fields decode as null
 * when absent.
 */
@Serializable
data class ContactSummaryDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val nickname: String? = null,
    val username: String? = null,
    @SerialName("status_text") val statusText: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("created_at") val createdAt: String,
)
