/*
 * Serializable snapshot of a referenced message preview, where only messageId and sequence are
 * non-null and every other field may be null.
 */
package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedThreadReferencePreview(
    val chatId: String?,
    val chatType: String?,
    val messageId: String,
    val sequence: Long,
    val senderUserId: String?,
    val bodyPreview: String?,
    val hasAttachments: Boolean?,
    val createdAt: String?,
)
