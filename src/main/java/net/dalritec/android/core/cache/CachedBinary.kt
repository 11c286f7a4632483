/*
 * Holds the bytes of one cache entry with its optional MIME type.
 */
package net.dalritec.android.core.cache

data class CachedBinary(
    val bytes: ByteArray,
    val mimeType: String?,
)
