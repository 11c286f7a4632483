/*
 * Holds optional width, height, duration and codec; each defaults to null, so a missing key
 * decodes as null, and duration uses the key duration_millis.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaAssetMetadata(
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("duration_millis") val durationMillis: Long? = null,
    val codec: String? = null,
)
