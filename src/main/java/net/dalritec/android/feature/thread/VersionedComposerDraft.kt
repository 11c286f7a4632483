/*
 * Pairs a composer draft with a numeric revision.
 */
package net.dalritec.android.feature.thread

internal data class VersionedComposerDraft(
    val content: ThreadComposerDraft,
    val revision: Long,
)
