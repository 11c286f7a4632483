package net.dalritec.android.core.session

import net.dalritec.android.core.model.AuthLoginRequest
import net.dalritec.android.core.model.TokenPairResponse

/**
 * Remote session calls. Login and refresh each return a new token pair; logout sends the refresh
 * token to revoke it.
 */
interface SessionGateway {
    fun login(request: AuthLoginRequest): TokenPairResponse

    fun refreshSession(refreshToken: String): TokenPairResponse

    fun logout(refreshToken: String)
}
