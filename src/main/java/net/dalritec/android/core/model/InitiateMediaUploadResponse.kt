/*
 * Decoded JSON reply for a started media upload: its id, size limits, and the URL and HTTP method
 * for sending the bytes.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only filename may be absent; any other missing key makes decoding fail.
 */
@Serializable
data class InitiateMediaUploadResponse(
    @SerialName("upload_id")
    val uploadId: String,
    val kind: String,
    val filename: String? = null,
    @SerialName("declared_size_bytes")
    val declaredSizeBytes: Long,
    @SerialName("max_size_bytes")
    val maxSizeBytes: Long,
    @SerialName("binary_upload_url")
    val binaryUploadUrl: String,
    @SerialName("binary_upload_method")
    val binaryUploadMethod: String,
    @SerialName("created_at")
    val createdAt: String,
)
