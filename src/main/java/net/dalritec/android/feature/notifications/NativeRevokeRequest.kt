/*
 * Serializable body holding one expected generation, sent under the JSON key expected_generation.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NativeRevokeRequest(
    @SerialName("expected_generation") val expectedGeneration: Long,
)
