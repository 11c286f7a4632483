package net.dalritec.android.feature.thread

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Searches the loaded messages for the search text (ignoring case) and scrolls to the newest match
 * above the current viewport, wrapping round to the newest match. A blank text does nothing; no
 * match shows the no-match text.
 */
internal fun findMessage(
    timeline: List<ThreadTimelineRow>,
    focusManager: FocusManager,
    threadScope: CoroutineScope,
    searchText: MutableState<String>,
    showNoMatches: MutableState<Boolean>,
    messageListState: LazyListState,
    leadingRows: Int,
) {
    val query = searchText.value.trim()
    if (query.isEmpty()) return
    focusManager.clearFocus()
    val matches = timeline.indices.filter { index ->
        (timeline[index] as? ThreadTimelineRow.Message)?.message?.body?.contains(query, ignoreCase = true) == true
    }
    showNoMatches.value = matches.isEmpty()
    val target = matches.lastOrNull { it + leadingRows < messageListState.firstVisibleItemIndex }
        ?: matches.lastOrNull()
        ?: return
    threadScope.launch { messageListState.animateScrollToItem(target + leadingRows) }
}

internal fun closeSearch(
    focusManager: FocusManager,
    showSearch: MutableState<Boolean>,
    searchText: MutableState<String>,
    showNoMatches: MutableState<Boolean>,
) {
    focusManager.clearFocus()
    showSearch.value = false
    searchText.value = ""
    showNoMatches.value = false
}

/** True when the row of [focusMessageId] is on screen. */
internal fun showsNotificationMessage(
    layoutInfo: LazyListLayoutInfo,
    focusMessageId: String,
): Boolean = layoutInfo.visibleItemsInfo.any { it.key == focusMessageId }

/** True while something (the user or another animation) is scrolling the list. */
internal val LazyListState.hasViewportScroll: Boolean
    get() = isScrollInProgress
