/*
 * Normalizes and checks the values that cross the media upload boundary: identifiers, MIME types,
 * upload methods, and server responses mapped to MediaUploadResult. MIME resolution weighs a
 * declared type against one inferred from leading magic bytes, falling back to the file extension,
 * and the picker and upload paths apply different precedence. The String extensions at the end
 * delegate to the top-level functions of the same name.
 */
package net.dalritec.android.feature.media

import java.util.Locale
import net.dalritec.android.core.model.FinalizeMediaUploadResponse
import net.dalritec.android.core.model.MediaAssetResponse

/**
 * Keyed by lower-case extension without the dot, and consulted only when the bytes match no known
 * signature.
 */
private val mediaMimeTypeByExtension = mapOf(
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "png" to "image/png",
    "gif" to "image/gif",
    "webp" to "image/webp",
    "heic" to "image/heic",
    "heif" to "image/heif",
    "mp4" to "video/mp4",
    "m4v" to "video/mp4",
    "mov" to "video/quicktime",
    "webm" to "video/webm",
    "3gp" to "video/3gpp",
    "3gpp" to "video/3gpp",
    "mkv" to "video/x-matroska",
)

const val VOICE_MESSAGE_FINALIZE_CODEC = "opus"

/**
 * Both response mappers apply the same rules: a blank kind is rejected, a blank filename becomes
 * null, status is lower-cased and a negative size becomes 0.
 */
internal fun FinalizeMediaUploadResponse.toUploadResult(): MediaUploadResult =
    MediaUploadResult(
        assetId = assetId.requireIdentifier("asset_id"),
        kind = kind.trim().lowercase().requireNonBlank("kind"),
        filename = filename?.trim()?.takeIf(String::isNotEmpty),
        status = status.trim().lowercase(),
        sizeBytes = sizeBytes.coerceAtLeast(0L),
        mimeType = normalizedMimeType(mimeType),
    )

internal fun MediaAssetResponse.toUploadResult(): MediaUploadResult =
    MediaUploadResult(
        assetId = assetId.requireIdentifier("asset_id"),
        kind = kind.trim().lowercase().requireNonBlank("kind"),
        filename = filename?.trim()?.takeIf(String::isNotEmpty),
        status = status.trim().lowercase(),
        sizeBytes = sizeBytes.coerceAtLeast(0L),
        mimeType = normalizedMimeType(mimeType),
    )

/**
 * Trims, then rejects an empty value or any '/', so " abc " returns "abc" and "a/b" throws.
 */
fun String.requireIdentifier(
    fieldName: String,
): String =
    trim().also {
        require(it.isNotEmpty()) { "$fieldName must not be empty" }
        require('/' !in it) { "$fieldName contains invalid path separator" }
    }

internal fun String.requireNonBlank(
    fieldName: String,
): String =
    trim().also { require(it.isNotEmpty()) { "$fieldName must not be empty" } }

/**
 * Drops parameters after ';' and lower-cases, so " Text/HTML; charset=UTF-8 " gives text/html; a
 * value that ends up empty, such as "; x", gives fallback.
 */
fun normalizedMimeType(
    value: String,
    fallback: String = "application/octet-stream",
): String =
    value
        .trim()
        .lowercase()
        .substringBefore(";")
        .trim()
        .ifEmpty { fallback }

private fun inferMediaMimeType(
    filename: String?,
    bytes: ByteArray,
): String? = inferMediaMimeTypeFromBytes(bytes) ?: inferMediaMimeTypeFromFilename(filename)

private fun inferMediaMimeTypeFromFilename(
    filename: String?,
): String? {
    // Takes the last path segment and strips the query and fragment, so "dir/Clip.MOV?v=1" gives
    // mov; a name without a dot gives an empty extension and no match.
    val extension = filename
        ?.trim()
        ?.substringAfterLast("/")
        ?.substringAfterLast("\\")
        ?.substringBefore("?")
        ?.substringBefore("#")
        .orEmpty()
        .substringAfterLast(".", "")
        .lowercase(Locale.ROOT)
    return mediaMimeTypeByExtension[extension]
}

// Detects the type from the file's leading magic bytes.
private fun inferMediaMimeTypeFromBytes(
    bytes: ByteArray,
): String? =
    when {
        bytes.startsWith(0xff, 0xd8, 0xff) -> "image/jpeg"
        bytes.startsWith(0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
        bytes.ascii(0, 4) == "GIF8" -> "image/gif"
        // ascii returns null for ranges past the end, so short arrays fail these comparisons
        // instead of throwing.
        bytes.ascii(0, 4) == "RIFF" && bytes.ascii(8, 12) == "WEBP" -> "image/webp"
        // Bytes 4–8 hold the box type and bytes 8–12 the major brand; a missing brand becomes
        // empty and maps to null.
        bytes.ascii(4, 8) == "ftyp" -> inferFtypMimeType(bytes.ascii(8, 12).orEmpty())
        else -> null
    }

// Maps the major brand of an ISO base media "ftyp" box to a MIME type.
private fun inferFtypMimeType(
    brand: String,
): String? =
    when (brand.trim()) {
        "qt" -> "video/quicktime"
        "M4A", "M4V", "avc1", "iso2", "isom", "mp41", "mp42" -> "video/mp4"
        "heic", "heif", "heix", "hevc", "hevx", "mif1", "msf1" -> "image/heic"
        else -> null
    }

fun resolvePickedMediaMimeType(
    declaredMimeType: String,
    filename: String?,
    bytes: ByteArray,
): String {
    val normalizedDeclarationType = normalizedMimeType(declaredMimeType, fallback = "")
    val inferredType = inferMediaMimeType(filename = filename, bytes = bytes)
    if (
        (normalizedDeclarationType.isEmpty() || normalizedDeclarationType == "application/octet-stream" || normalizedDeclarationType.endsWith("/*")) &&
        inferredType != null
    ) {
        return inferredType
    }
    return normalizedDeclarationType
}

fun resolveMediaUploadMimeType(
    declaredMimeType: String,
    filename: String?,
    bytes: ByteArray,
    requiredPrefix: String,
): String {
    val normalizedDeclarationType = normalizedMimeType(declaredMimeType, fallback = "")
    val inferredType = inferMediaMimeType(filename = filename, bytes = bytes)
    if (normalizedDeclarationType.startsWith(requiredPrefix) && !normalizedDeclarationType.endsWith("/*")) {
        return normalizedDeclarationType
    }
    if (inferredType != null && inferredType.startsWith(requiredPrefix)) {
        return inferredType
    }
    if (normalizedDeclarationType.startsWith(requiredPrefix)) {
        return normalizedDeclarationType
    }
    return normalizedDeclarationType.ifEmpty { "application/octet-stream" }
}

private fun ByteArray.startsWith(
    vararg prefix: Int,
): Boolean {
    if (size < prefix.size) {
        return false
    }
    prefix.indices.forEach { index ->
        if ((this[index].toInt() and 0xff) != prefix[index]) {
            return false
        }
    }
    return true
}

private fun ByteArray.ascii(
    startIndex: Int,
    endIndex: Int,
): String? {
    if (startIndex < 0 || endIndex > size || startIndex >= endIndex) {
        return null
    }
    return copyOfRange(startIndex, endIndex).toString(Charsets.US_ASCII)
}

/**
 * Trims and upper-cases, so " put " gives PUT; any value other than PUT or POST throws.
 */
fun normalizeBinaryMethod(
    method: String,
): String =
    method
        .trim()
        .uppercase(Locale.ROOT)
        .let { normalizedMethod ->
            require(normalizedMethod == "PUT" || normalizedMethod == "POST") {
                "binary upload method must be PUT or POST"
            }
            normalizedMethod
        }

/**
 * A distinct JVM name avoids a signature clash with the top-level normalizedMimeType(String,
 * String).
 */
@JvmName("normalizedMimeTypeOf")
fun String.normalizedMimeType(
    fallback: String = "application/octet-stream",
): String = normalizedMimeType(this, fallback)

/**
 * A distinct JVM name avoids a signature clash with the top-level normalizeBinaryMethod(String).
 */
@JvmName("normalizeBinaryMethodOf")
fun String.normalizeBinaryMethod(): String = normalizeBinaryMethod(this)
