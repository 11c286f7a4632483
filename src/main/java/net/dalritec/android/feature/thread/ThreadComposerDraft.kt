/*
 * Immutable snapshot of unsent composer input, with every field defaulting to empty or null.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.feature.media.ComposerAttachmentState

internal data class ThreadComposerDraft(
    val composerText: String = "",
    val replyDraft: ThreadReferencePreview? = null,
    val forwardDraft: ThreadReferencePreview? = null,
    val editingMessageId: String? = null,
    val composerAttachments: List<ComposerAttachmentState> = emptyList(),
) {
    /**
     * Whitespace-only text still counts as empty, so "  " alone gives true, while any preview,
     * edit id or attachment gives false.
     */
    val isEmpty: Boolean
        get() = composerText.isBlank() &&
            replyDraft == null &&
            forwardDraft == null &&
            editingMessageId == null &&
            composerAttachments.isEmpty()
}
