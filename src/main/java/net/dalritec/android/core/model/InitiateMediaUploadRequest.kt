package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kind is the wire name of the upload kind; a null filename is left out of the JSON.
 */
@Serializable
data class InitiateMediaUploadRequest(
    val kind: String,
    val filename: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long,
)
