/*
 * Lists media asset read purposes, each carrying its own wireName string.
 */
package net.dalritec.android.core.model

enum class MediaAssetReadPurpose(val wireName: String) {
    MESSAGE_ATTACHMENT("message_attachment"),
    CONVERSATION_AVATAR("conversation_avatar"),
}
