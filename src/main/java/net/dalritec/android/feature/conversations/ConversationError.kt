/*
 * Reasons a conversation action can fail, as carried by ConversationActionResult.Failed.
 */
package net.dalritec.android.feature.conversations

enum class ConversationError {
    Validation,
    Unauthorized,
    Forbidden,
    NotFound,
    Conflict,
    Duplicate,
    RequestFailed,
}
