/*
 * Runs a conversation action only while the account scope captured at creation is still current. A
 * stale scope returns null and skips the action.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.conversations.ConversationActionResult

internal class CreateConversationResultLambda(
    private val requestScope: AccountCacheScope,
    private val action: () -> ConversationActionResult,
) {
    suspend fun run(): ConversationActionResult? {
        if (!requestScope.isCurrent()) return null
        return action()
    }
}
