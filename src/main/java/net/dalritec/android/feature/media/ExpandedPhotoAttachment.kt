package net.dalritec.android.feature.media

/**
 * The photo the attachment viewer shows.
 */
internal data class ExpandedPhotoAttachment(
    val mediaId: String,
    val filename: String,
)
