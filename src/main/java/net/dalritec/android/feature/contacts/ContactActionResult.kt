/*
 * Closed set of contact-change outcomes: the added entry, the removed user's id, or a conversation
 * error, so a `when` over them needs no else branch.
 */
package net.dalritec.android.feature.contacts

import net.dalritec.android.feature.conversations.ConversationError

sealed class ContactActionResult {
    data class Added(
        val contact: ContactEntry,
    ) : ContactActionResult()

    data class Removed(
        val userId: String,
    ) : ContactActionResult()

    data class Failed(val error: ConversationError) : ContactActionResult()
}
