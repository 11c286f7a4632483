/*
 * Serializable search reply: a missing results array decodes as an empty list, and the JSON key
 * next_cursor maps to nextCursor.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoverySearchWireResponse(
    val results: List<DiscoveryResultWireDto> = emptyList(),
    @SerialName("next_cursor")
    val nextCursor: String? = null,
)
