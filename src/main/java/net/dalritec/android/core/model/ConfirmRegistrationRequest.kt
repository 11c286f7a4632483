/*
 * Serializable request payload pairing an email address with a code for confirming a registration.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * registrationFlow is optional, defaults to null, and is serialized under the key
 * "registration_flow".
 */
@Serializable
data class ConfirmRegistrationRequest(
    val email: String,
    val code: String,
    @SerialName("registration_flow") val registrationFlow: RegistrationFlow? = null,
)
