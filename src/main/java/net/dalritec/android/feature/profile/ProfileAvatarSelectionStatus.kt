/*
 * Lists the three states an avatar selection can be in.
 */
package net.dalritec.android.feature.profile

enum class ProfileAvatarSelectionStatus {
    Ready,
    Saving,
    Failed,
}
