/*
 * Serializable chat kinds, where each constant is encoded as the lowercase name its SerialName
 * gives.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NativePushChatType {
    @SerialName("direct") Direct,
    @SerialName("group") Group,
    @SerialName("channel") Channel,
    @SerialName("secret") Secret
}
