/*
 * Registers a dispose callback that reports a viewport with no visible messages for this chat and
 * opening.
 */
package net.dalritec.android.feature.thread

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

internal fun DisposableEffectScope.reportNoVisibleMessagesOnDispose(
    uiState: ThreadUiState,
    reportVisibleMessagesDelegate: State<(ThreadViewport) -> Unit>,
): DisposableEffectResult = onDispose {
    // Reads value at dispose time, so the latest delegate gets the report rather than the one held
    // when the effect started.
    reportVisibleMessagesDelegate.value.invoke(
        ThreadViewport(
            uiState.chatId,
            uiState.openingId,
            emptySet(),
            emptySet(),
        )
    )
}
