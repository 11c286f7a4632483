package net.dalritec.android.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user's own profile as the gateway sends it.
 */
@Serializable
data class SelfProfileDto(
    @SerialName("display_name")
    val displayName: String = "",
    val nickname: String = "",
    val username: String = "",
    @SerialName("status_text")
    val statusText: String = "",
    @SerialName("avatar_url")
    val avatarUrl: String = "",
    val locale: String? = null,
    val theme: String? = null,
)
