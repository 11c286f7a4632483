/*
 * Holds one avatar file the user picked, along with its name, type, optional size and saving
 * progress.
 */
package net.dalritec.android.feature.profile

data class ProfileAvatarSelection(
    val filename: String,
    val sizeBytes: Long?,
    val mimeType: String,
    val status: ProfileAvatarSelectionStatus,
    val errorMessage: String? = null,
) {
    /**
     * True only for Ready, so a selection that is Saving or Failed reads as not ready.
     */
    val ready: Boolean
        get() = status == ProfileAvatarSelectionStatus.Ready
}
