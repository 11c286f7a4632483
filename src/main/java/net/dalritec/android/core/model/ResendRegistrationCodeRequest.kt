/*
 * Serializable request holding an email and an optional registration flow, which defaults to null
 * and is serialized under the name registration_flow.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResendRegistrationCodeRequest(
    val email: String,
    @SerialName("registration_flow") val registrationFlow: RegistrationFlow? = null,
)
