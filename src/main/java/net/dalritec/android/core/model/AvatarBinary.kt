/*
 * Pairs an avatar's raw image bytes with its key and an optional MIME type.
 */
package net.dalritec.android.core.model

data class AvatarBinary(
    val key: String,
    val bytes: ByteArray,
    val mimeType: String?
)
