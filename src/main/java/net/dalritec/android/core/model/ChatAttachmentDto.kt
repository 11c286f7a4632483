/*
 * Decodes a JSON media_id and kind pair; both keys are required, having no defaults.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachmentDto(
    @SerialName("media_id") val mediaId: String,
    val kind: String,
)
