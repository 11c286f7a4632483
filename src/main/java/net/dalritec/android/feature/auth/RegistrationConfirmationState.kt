/*
 * Immutable confirmation data holding two email fields, expiry and resend times as plain strings,
 * and an optional flow defaulting to null.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.model.RegistrationFlow

data class RegistrationConfirmationState(
    val email: String,
    val displayName: String,
    val displayEmail: String,
    val expiresAt: String,
    val resendAvailableAt: String,
    val registrationFlow: RegistrationFlow? = null,
)
