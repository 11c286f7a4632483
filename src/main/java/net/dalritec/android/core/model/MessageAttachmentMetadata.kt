/*
 * Serializable attachment description whose media_id, size_bytes and mime_type map from snake_case
 * JSON keys, with the size held as a Long byte count.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageAttachmentMetadata(
    @SerialName("media_id") val mediaId: String,
    val filename: String,
    val kind: String,
    val status: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("mime_type") val mimeType: String
)
