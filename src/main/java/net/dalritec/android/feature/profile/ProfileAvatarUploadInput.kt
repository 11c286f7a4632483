/*
 * Carries a new avatar's filename, MIME type and raw bytes for upload.
 */
package net.dalritec.android.feature.profile

/**
 * Generated equality compares the byte array by reference, not content.
 */
data class ProfileAvatarUploadInput(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
)
