/*
 * Holds the gateway base URL, kept without surrounding whitespace or trailing slashes.
 */
package net.dalritec.android.core.config

object AppConfig {
    val defaultGatewayBaseUrl: String = normalizeGatewayBaseUrl("https://gateway.example")

    fun normalizeGatewayBaseUrl(value: String): String {
        var result = value.trim()
        // The loop removes every trailing slash, so "a//" becomes "a".
        while (result.endsWith("/")) {
            result = result.dropLast(1)
        }
        return result
    }
}
