/*
 * Pairs a user ID with its ParticipantLabel as an immutable value that compares by both fields.
 */
package net.dalritec.android.feature.conversations

internal data class SelectedGroupContact(
    val userId: String,
    val label: ParticipantLabel,
)
