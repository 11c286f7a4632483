/*
 * Pairs a media id with preview bytes and their MIME type.
 */
package net.dalritec.android.feature.media

data class MessageAttachmentPreview(
    val mediaId: String,
    val bytes: ByteArray,
    val mimeType: String,
)
