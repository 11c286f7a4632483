/*
 * Gives a discovery action two outcomes: joined with a conversation ID, or failed with a
 * ConversationError.
 */
package net.dalritec.android.feature.discovery

import net.dalritec.android.feature.conversations.ConversationError

sealed class DiscoveryActionResult {
    data class Joined(val conversationId: String) : DiscoveryActionResult()

    data class Failed(val error: ConversationError) : DiscoveryActionResult()
}
