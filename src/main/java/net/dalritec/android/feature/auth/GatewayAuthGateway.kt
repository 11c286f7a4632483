/*
 * Delegates each AuthGateway operation straight to GatewayApi, passing requests and refresh tokens
 * through unchanged and returning the API's responses as is. It holds no state and does no
 * mapping, and because nothing here catches errors, any exception the API throws reaches the
 * caller.
 */
package net.dalritec.android.feature.auth

import net.dalritec.android.core.model.AuthLoginRequest
import net.dalritec.android.core.model.AuthRegisterRequest
import net.dalritec.android.core.model.ConfirmRegistrationRequest
import net.dalritec.android.core.model.RegistrationConfirmationResponse
import net.dalritec.android.core.model.ResendRegistrationCodeRequest
import net.dalritec.android.core.model.TokenPairResponse
import net.dalritec.android.core.network.GatewayApi

internal class GatewayAuthGateway(
    private val api: GatewayApi,
) : AuthGateway {
    override fun login(request: AuthLoginRequest): TokenPairResponse = api.login(request)

    override fun register(request: AuthRegisterRequest): RegistrationConfirmationResponse = api.register(request)

    override fun resendRegistrationCode(request: ResendRegistrationCodeRequest): RegistrationConfirmationResponse =
        api.resendRegistrationCode(request)

    override fun confirmRegistration(request: ConfirmRegistrationRequest): TokenPairResponse =
        api.confirmRegistration(request)

    /**
     * Refresh and logout take the bare refresh token string, not a request object, and forward it
     * untouched.
     */
    override fun refreshSession(refreshToken: String): TokenPairResponse = api.refreshSession(refreshToken)

    override fun logout(refreshToken: String) {
        api.logout(refreshToken)
    }
}
