package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes with the keys expected_generation, target_kind and target.
 */
@Serializable
internal data class NativeRegistrationRequest(
    @SerialName("expected_generation")
    val expectedGeneration: Long,
    @SerialName("target_kind")
    val targetKind: String,
    val target: String,
)
