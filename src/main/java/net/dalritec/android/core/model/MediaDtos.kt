/*
 * Decodes media upload and asset responses from JSON text, but first checks the parsed tree for
 * keys that name private storage data. Each decoder parses the body twice: once as a generic
 * element for the check, then into its response class. A private key in any nested object stops
 * decoding with a SerializationException.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun decodeSafeInitiateMediaUploadResponse(json: Json, body: String): InitiateMediaUploadResponse {
    // The check runs first, so a body with a private key never reaches typed decoding, and
    // malformed JSON also fails here.
    rejectPrivateMediaFields(json.parseToJsonElement(body))
    return json.decodeFromString<InitiateMediaUploadResponse>(body)
}

fun decodeSafeUploadBinaryResponse(json: Json, body: String): UploadBinaryResponse {
    rejectPrivateMediaFields(json.parseToJsonElement(body))
    return json.decodeFromString<UploadBinaryResponse>(body)
}

fun decodeSafeFinalizeMediaUploadResponse(json: Json, body: String): FinalizeMediaUploadResponse {
    rejectPrivateMediaFields(json.parseToJsonElement(body))
    return json.decodeFromString<FinalizeMediaUploadResponse>(body)
}

fun decodeSafeMediaAssetResponse(json: Json, body: String): MediaAssetResponse {
    rejectPrivateMediaFields(json.parseToJsonElement(body))
    return json.decodeFromString<MediaAssetResponse>(body)
}

// Walks nested objects and fails if any key names server-private storage data.
private fun rejectPrivateMediaFields(element: JsonElement) {
    // Recursion follows only object values, and arrays and primitives stop the walk here.
    if (element !is JsonObject) return
    for ((key, value) in element) {
        if (key in privateMediaResponseFields) {
            throw SerializationException("media response contains private field: $key")
        }
        rejectPrivateMediaFields(value)
    }
}

private val privateMediaResponseFields = setOf(
    "object_key",
    "derivative_object_key",
    "original_object_key",
    "storage_path",
    "private_path",
    "upload_token",
    "storage_url",
    "bucket",
    "owner_user_id"
)
