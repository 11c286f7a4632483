/*
 * Helpers for background delivery: a backoff loop for attaching to the realtime service, and a key
 * that lets message ids compare equal with or without dashes and in any hex case.
 */
package net.dalritec.android.feature.notifications

import kotlinx.coroutines.delay

private val CompactMessageUuid = Regex("[a-fA-F0-9]{32}")

private val DashedMessageUuid = Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")

internal suspend fun retryRealtimeServiceAttachment(
    attempt: () -> RealtimeServiceAttachment,
): Boolean {
    var delayMs = 1000L
    while (true) {
        // The wait comes before every attempt, including the first; while login is pending the
        // waits run 1s, 2s, 4s, 8s, then 15s each time.
        delay(delayMs)
        when (attempt()) {
            RealtimeServiceAttachment.Attached -> return true
            RealtimeServiceAttachment.Rejected -> return false
            RealtimeServiceAttachment.WaitingForLogin -> {
                delayMs = minOf(delayMs * 2, 15000L)
            }
        }
    }
}

/**
 * For example, "AB12…-…" in dashed UUID form and its lowercase 32-digit compact form give the same
 * key; non-UUID ids are compared unchanged.
 */
internal fun messageIdComparisonKey(id: String): String = when {
    CompactMessageUuid.matches(id) -> id.lowercase()
    DashedMessageUuid.matches(id) -> id.replace("-", "").lowercase()
    else -> id
}
