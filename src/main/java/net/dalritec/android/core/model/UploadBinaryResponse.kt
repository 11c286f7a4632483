/*
 * Holds the byte size and MIME type of an uploaded binary, decoded from snake_case JSON keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadBinaryResponse(
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("mime_type") val mimeType: String,
)
