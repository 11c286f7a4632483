package net.dalritec.android.feature.thread

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] jumping the message list to the requested focus row, once nothing else has
 * taken the viewport in the meantime.
 */
internal class MessageFocusCollector(
    private val messageListState: LazyListState,
    private val focusMessageId: String,
    private val notificationFocusReleased: MutableState<Boolean>,
    private val currentFocusIndex: State<Int?>,
    private val currentRowCount: State<Int>,
) : FlowCollector<Pair<Boolean, Int?>> {
    override suspend fun emit(value: Pair<Boolean, Int?>) {
        val dragged = value.first
        val focusIndex = value.second
        if (dragged) {
            // A release is sticky: once set, later emissions never scroll, even with a fresh
            // index.
            notificationFocusReleased.value = true
            return
        }

        // A null index means there is no focus target yet, so nothing happens.
        val requestedIndex = focusIndex ?: return
        // Let one frame pass before reading the list layout.
        withFrameNanos {}
        val layoutInfo = messageListState.layoutInfo
        // Every check reads live state after the frame, because the emitted pair may be stale by
        // then.
        if (
            !notificationFocusReleased.value &&
            !messageListState.hasViewportScroll &&
            requestedIndex == currentFocusIndex.value &&
            // Discard a stale index if the timeline structure changed before this frame.
            layoutInfo.totalItemsCount == currentRowCount.value &&
            !showsNotificationMessage(layoutInfo, focusMessageId)
        ) {
            messageListState.scrollToItem(requestedIndex)
        }
    }
}
