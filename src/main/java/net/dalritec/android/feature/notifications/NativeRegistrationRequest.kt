package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private to this file; it serializes with the keys expected_generation, target_kind and target.
 */
@Serializable
private data class NativeRegistrationRequest(
    @SerialName("expected_generation")
    val expectedGeneration: Long,
    @SerialName("target_kind")
    val targetKind: String,
    val target: String,
)
