/*
 * Describes a finalized media upload, decoded from JSON whose snake_case keys map onto these
 * properties.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only filename may be absent, becoming null; every other field has no default, so decoding fails
 * if it is missing.
 */
@Serializable
data class FinalizeMediaUploadResponse(
    @SerialName("upload_id") val uploadId: String,
    @SerialName("asset_id") val assetId: String,
    val kind: String,
    val filename: String? = null,
    val status: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("finalized_at") val finalizedAt: String,
)
