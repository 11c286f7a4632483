/*
 * Serializable request to finalize a media upload; size and MIME type use snake_case JSON keys,
 * and filename is optional.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FinalizeMediaUploadRequest(
    @SerialName("size_bytes")
    val sizeBytes: Long,
    @SerialName("mime_type")
    val mimeType: String,
    val filename: String? = null,
    val metadata: MediaAssetMetadata = MediaAssetMetadata(),
)
