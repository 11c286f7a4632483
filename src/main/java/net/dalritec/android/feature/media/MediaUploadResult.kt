/*
 * Holds the reported outcome of one finished upload and exposes it as a chat attachment.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.model.ChatAttachmentDto

data class MediaUploadResult(
    val assetId: String,
    val kind: String,
    val filename: String?,
    val status: String,
    val sizeBytes: Long,
    val mimeType: String,
) {
    /**
     * Builds a new attachment on each read from assetId and kind alone; other fields are dropped.
     */
    val attachment: ChatAttachmentDto
        get() = ChatAttachmentDto(assetId, kind)
}
