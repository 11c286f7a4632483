/*
 * Holds a chat's opening id and its visible and readable message ids.
 */
package net.dalritec.android.feature.thread

data class ThreadViewport(
    val chatId: String,
    val openingId: Long,
    val visibleMessageIds: Set<String>,
    val readableMessageIds: Set<String>,
)
