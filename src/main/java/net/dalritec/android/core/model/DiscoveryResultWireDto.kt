package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One discovery result as the gateway sends it: the user fields for kind "user", the conversation
 * fields for kind "group" or "channel". Every field but kind is optional on the wire.
 */
@Serializable
data class DiscoveryResultWireDto(
    val kind: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val nickname: String? = null,
    val username: String? = null,
    @SerialName("status_text") val statusText: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("chat_id") val chatId: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerialName("avatar_asset_id") val avatarAssetId: String? = null,
    @SerialName("member_count") val memberCount: Int? = null,
    val participation: String? = null,
)

/**
 * Unknown kinds and entries missing a required field of their kind give null, so the caller drops
 * them.
 */
fun DiscoveryResultWireDto.toDiscoveryResult(): DiscoveryResultDto? {
    return when (kind.trim().lowercase()) {
        "user" -> DiscoveryUserDto(
            kind = kind,
            userId = userId ?: return null,
            displayName = displayName ?: return null,
            nickname = nickname,
            username = username,
            statusText = statusText,
            avatarUrl = avatarUrl,
        )
        "group", "channel" -> DiscoveryConversationDto(
            kind = kind,
            chatId = chatId ?: return null,
            name = name ?: return null,
            description = description,
            avatarAssetId = avatarAssetId,
            memberCount = memberCount ?: return null,
            participation = participation ?: return null,
        )
        else -> null
    }
}
