/*
 * Serializable receipt pairing an installation id, named installation_id in the encoded form, with
 * a generation number.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeInstallationReceipt(
    @SerialName("installation_id") val installationId: String,
    val generation: Long,
)
