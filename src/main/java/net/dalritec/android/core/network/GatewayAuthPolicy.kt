/*
 * Request tag AuthInterceptor reads to skip or allow bearer-token injection.
 */
package net.dalritec.android.core.network

data class GatewayAuthPolicy(
    val requireAuth: Boolean,
    val accessTokenBound: Boolean = false,
)
