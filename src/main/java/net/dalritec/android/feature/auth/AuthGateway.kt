/*
 * Registration calls layered on SessionGateway: register and resend return confirmation details
 * (email, expiry, resend time, flow), while confirming a code returns a token pair that
 * AuthRepository passes to SessionRepository.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.model.AuthRegisterRequest
import net.dalritec.android.core.model.ConfirmRegistrationRequest
import net.dalritec.android.core.model.RegistrationConfirmationResponse
import net.dalritec.android.core.model.ResendRegistrationCodeRequest
import net.dalritec.android.core.model.TokenPairResponse
import net.dalritec.android.core.session.SessionGateway

interface AuthGateway : SessionGateway {
    fun register(
        request: AuthRegisterRequest,
    ): RegistrationConfirmationResponse

    fun confirmRegistration(
        request: ConfirmRegistrationRequest,
    ): TokenPairResponse

    fun resendRegistrationCode(
        request: ResendRegistrationCodeRequest,
    ): RegistrationConfirmationResponse
}
