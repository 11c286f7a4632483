/*
 * Represents a failed gateway call as an exception carrying the HTTP status, an error code and the
 * raw body. fromResponse takes the code from a JSON "error" field and falls back to a status-based
 * code, while responseCode keeps only what the server sent.
 */
package net.dalritec.android.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * code is never null; responseCode is null when the body held no usable error string.
 */
class GatewayError(
    val status: Int,
    val code: String,
    val details: String,
    internal val responseCode: String? = code,
) : RuntimeException("gateway request failed with $status ($code)") {
    companion object {
        fun fromResponse(status: Int, body: String, json: Json): GatewayError {
            val code = body.parseErrorCode(json)
            return GatewayError(
                status = status,
                code = code ?: status.defaultErrorCode(),
                details = body,
                responseCode = code,
            )
        }

        /**
         * For example, 502 maps to internal_error and 418 to request_failed.
         */
        private fun Int.defaultErrorCode(): String = when (this) {
            400 -> "invalid_request"
            401 -> "unauthorized"
            403 -> "forbidden"
            404 -> "not_found"
            405 -> "method_not_allowed"
            409 -> "conflict"
            else -> when (this) {
                in 500..599 -> "internal_error"
                else -> "request_failed"
            }
        }

        private fun String.parseErrorCode(json: Json): String? {
            if (isBlank()) {
                return null
            }

            // Malformed JSON, a non-object body or a non-primitive error value yields null instead
            // of throwing.
            return runCatching {
                val payload = json.parseToJsonElement(this)
                (payload as? JsonObject)
                    ?.get("error")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }.getOrNull()
        }
    }
}

fun unavailableSessionError(): GatewayError {
    return GatewayError(
        status = 503,
        code = "session_unavailable",
        details = "",
        responseCode = null,
    )
}
