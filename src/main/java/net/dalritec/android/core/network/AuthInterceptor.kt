package net.dalritec.android.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <access_token>` unless the request's policy opts out of auth,
 * is access-token bound, or the request already carries an Authorization header.
 */
class AuthInterceptor(
    private val accessTokenProvider: () -> String?,
) : Interceptor {
    /**
     * Requests with no GatewayAuthPolicy tag are treated as requiring auth.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val policy = request.tag(GatewayAuthPolicy::class.java)
        // An Authorization header already on the request is never replaced.
        if ((policy?.requireAuth == false) || (policy?.accessTokenBound == true) || request.header("Authorization") != null) {
            return chain.proceed(request)
        }

        // A missing or whitespace-only token sends the request unauthenticated, not failed.
        val token = currentAccessToken() ?: return chain.proceed(request)

        return chain.proceed(
            request
                .newBuilder()
                .header("Authorization", "Bearer $token")
                .build(),
        )
    }

    internal fun currentAccessToken(): String? = accessTokenProvider()?.trim()?.takeIf { it.isNotEmpty() }
}
