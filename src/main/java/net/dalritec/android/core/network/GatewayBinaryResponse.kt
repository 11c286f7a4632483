/*
 * Holds a raw response body with its optional content type.
 */
package net.dalritec.android.core.network

data class GatewayBinaryResponse(
    val bytes: ByteArray,
    val contentType: String?,
)
