package net.dalritec.android.feature.thread

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests keyboard focus on the thread search field.
 */
internal suspend fun requestSearchFocus(
    searchFocus: FocusRequester,
) {
    // Throws if the requester is not yet attached to a composed field.
    searchFocus.requestFocus()
}
