/*
 * Holds the two launch actions that rememberAttachmentPicker returns, one for visual media and one
 * for documents.
 */
package net.dalritec.android.feature.media

data class AttachmentPickerLaunchers(
  val launchPhotoVideo: () -> Unit,
  val launchSafeFile: () -> Unit,
)
