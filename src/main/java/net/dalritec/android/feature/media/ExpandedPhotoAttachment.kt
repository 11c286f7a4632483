package net.dalritec.android.feature.media

/**
 * Private to this file, so only code here can create it.
 */
private data class ExpandedPhotoAttachment(
    val mediaId: String,
    val filename: String,
)
