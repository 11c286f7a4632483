/*
 * Builds avatar keys from a fixed self key, a user ID, or a conversation and asset ID pair.
 */
package net.dalritec.android.core.model

fun selfProfileAvatarKey(): String = "profile:self"

fun publicProfileAvatarKey(userId: String): String {
    // Trimming first makes " 42 " yield "profile:42"; a blank ID fails require with
    // IllegalArgumentException.
    val trimmed = userId.trim()
    require(trimmed.isNotEmpty()) { "user_id must not be empty" }
    return "profile:$trimmed"
}

fun conversationAvatarKey(conversationId: String, assetId: String): String {
    val conversation = conversationId.trim()
    val asset = assetId.trim()
    require(conversation.isNotEmpty()) { "conversation_id must not be empty" }
    require(asset.isNotEmpty()) { "asset_id must not be empty" }
    return "conversation:$conversation:$asset"
}
