/*
 * Serializable model of a registration confirmation payload. The snake_case JSON keys map to
 * camelCase properties, and an absent registration_flow decodes as null.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationConfirmationResponse(
    val status: String,
    val email: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("resend_available_at") val resendAvailableAt: String,
    @SerialName("registration_flow") val registrationFlow: RegistrationFlow? = null
)
