/*
 * Carries a user's profile summary, decoded from JSON with kotlinx.serialization.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nickname and username become null when their keys are missing; display name, status text and
 * avatar URL must be present.
 */
@Serializable
data class UserProfileSummary(
    val nickname: String? = null,
    @SerialName("display_name") val displayName: String,
    val username: String? = null,
    @SerialName("status_text") val statusText: String,
    @SerialName("avatar_url") val avatarUrl: String,
)
