/*
 * Holds account registration input for kotlinx.serialization, with snake_case wire names on the
 * multi-word fields.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email and phone both default to null; nothing here requires either one.
 */
@Serializable
data class AuthRegisterRequest(
    val email: String? = null,
    val phone: String? = null,
    val password: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("registration_disclaimer_accepted") val registrationDisclaimerAccepted: Boolean,
    @SerialName("registration_disclaimer_version") val registrationDisclaimerVersion: String
)
