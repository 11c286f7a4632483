/*
 * Holds one JSON configuration for gateway payloads, and joins an HttpUrl's encoded path with its
 * query when one is present.
 */
package net.dalritec.android.core.network

import kotlinx.serialization.json.Json
import okhttp3.HttpUrl

private val GatewayJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
}

val gatewayJson: Json
    get() = GatewayJson

internal val HttpUrl.encodedPathWithQuery: String
    get() = encodedQuery?.let { "$encodedPath?$it" } ?: encodedPath
