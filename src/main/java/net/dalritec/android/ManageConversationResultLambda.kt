/*
 * Runs a conversation action without the account scope check used when creating conversations.
 */
package net.dalritec.android

import net.dalritec.android.feature.conversations.ConversationActionResult

internal class ManageConversationResultLambda(
    private val action: () -> ConversationActionResult,
) {
    suspend fun run(): ConversationActionResult = action()
}
