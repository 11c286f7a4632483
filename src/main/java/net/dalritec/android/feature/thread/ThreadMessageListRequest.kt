/*
 * Page request for one chat's messages; limit and beforeSequence are optional, nullable bounds.
 */
package net.dalritec.android.feature.thread

data class ThreadMessageListRequest(
    val chatId: String,
    val limit: Int?,
    val beforeSequence: Long?,
)
