/*
 * Attachment upload stages; only Ready lets ComposerAttachmentState report sendable.
 */
package net.dalritec.android.feature.media

enum class ComposerAttachmentStatus {
    Selected,
    Uploading,
    Ready,
    Failed,
}
