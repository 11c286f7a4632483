/*
 * Conversation variant of DiscoveryResultDto; description and avatarAssetId default to null, while
 * every other field must be supplied.
 */
package net.dalritec.android.core.model

data class DiscoveryConversationDto(
    override val kind: String,
    val chatId: String,
    val name: String,
    val description: String? = null,
    val avatarAssetId: String? = null,
    val memberCount: Int,
    val participation: String,
) : DiscoveryResultDto
