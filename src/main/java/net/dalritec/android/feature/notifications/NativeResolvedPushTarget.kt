/*
 * Serializable push destination that maps the snake_case JSON keys to chat, message, sequence and
 * chat-type fields.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeResolvedPushTarget(
    @SerialName("chat_id") val chatId: String,
    @SerialName("message_id") val messageId: String,
    @SerialName("around_sequence") val aroundSequence: Long,
    @SerialName("chat_type") val chatType: NativePushChatType,
)
