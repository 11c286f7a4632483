/*
 * Holds one media asset record decoded with kotlinx.serialization, with snake_case keys mapped
 * onto camelCase properties. Kind, status and all timestamps stay plain strings, unparsed.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing: metadata then gets a default-constructed value, and the
 * nullable ones become null. Required keys without defaults make decoding fail.
 */
@Serializable
data class MediaAssetResponse(
    @SerialName("asset_id") val assetId: String,
    val kind: String,
    val filename: String? = null,
    val status: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("mime_type") val mimeType: String,
    val metadata: MediaAssetMetadata = MediaAssetMetadata(),
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("ready_at") val readyAt: String? = null,
    @SerialName("failed_at") val failedAt: String? = null,
)
