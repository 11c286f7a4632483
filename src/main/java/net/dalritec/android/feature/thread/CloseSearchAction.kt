/*
 * Wraps closing the thread search as a no-argument callback that keeps the focus manager and the
 * three search states, and resets them through closeSearch.
 */
package net.dalritec.android.feature.thread

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * A [kotlin.Function0] closing the thread search field and its feedback.
 */
internal class CloseSearchAction(
    private val focusManager: FocusManager,
    private val showSearch: MutableState<Boolean>,
    private val searchText: MutableState<String>,
    private val showNoMatches: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState objects themselves are passed on, so each call sees their current
        // values.
        closeSearch(
            focusManager = focusManager,
            showSearch = showSearch,
            searchText = searchText,
            showNoMatches = showNoMatches,
        )
    }
}
