/*
 * Runs the thread message search as a no-argument callback. It keeps the timeline, focus manager,
 * coroutine scope, search and no-match states, list state and leading-row count, and passes them
 * all to findMessage.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * A [kotlin.Function0] running the message search over the thread timeline.
 */
internal class FindMessageAction(
    private val timeline: List<ThreadTimelineRow>,
    private val focusManager: FocusManager,
    private val threadScope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val showNoMatches: MutableState<Boolean>,
    private val messageListState: LazyListState,
    private val leadingRows: Int,
) : () -> Unit {
    override fun invoke() {
        // The timeline reference and leadingRows are fixed when the instance is built, while the
        // MutableState fields are read through their live references on each call.
        findMessage(
            timeline = timeline,
            focusManager = focusManager,
            threadScope = threadScope,
            searchText = searchText,
            showNoMatches = showNoMatches,
            messageListState = messageListState,
            leadingRows = leadingRows,
        )
    }
}
