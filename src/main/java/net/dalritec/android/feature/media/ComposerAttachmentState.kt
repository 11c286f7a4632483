/*
 * Holds one attachment's state in the message composer.
 */
package net.dalritec.android.feature.media

data class ComposerAttachmentState(
    val localId: String,
    val mediaId: String?,
    val kind: String,
    val filename: String,
    val sizeBytes: Long,
    val mimeType: String,
    val status: ComposerAttachmentStatus,
    val progressPercent: Int?,
    val errorMessage: String? = null,
) {
    /**
     * Ready alone is not enough: Ready with a null or blank mediaId gives false.
     */
    val sendable: Boolean
        get() = status == ComposerAttachmentStatus.Ready && !mediaId.isNullOrBlank()
}
