package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key installation_id maps to installationId, and the other keys
 * match.
 */
@Serializable
internal data class NativeRegistrationReceipt(
    @SerialName("installation_id")
    val installationId: String,
    val generation: Long,
    val active: Boolean,
)
