/*
 * Refreshes background-delivery availability, the conversation list and the thread, in that order,
 * when the activity is resumed and the captured socket generation and login still match. A null
 * backgroundDelivery skips only its own step. The check runs once, so a login change during these
 * calls does not stop the later ones.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.notifications.RealtimeBackgroundDelivery
import net.dalritec.android.feature.thread.ThreadViewModel

internal suspend fun refreshRealtimeSurfaces(
    backgroundDelivery: RealtimeBackgroundDelivery?,
    conversationViewModel: ConversationListViewModel,
    threadViewModel: ThreadViewModel,
    activityResumed: MutableState<Boolean>,
    socketGeneration: Long,
    appGraph: AndroidAppGraph,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
) {
    if (activityResumed.value && socketGeneration.hasCurrentSocketLogin(appGraph, loginViewModel, socketLogin)) {
        backgroundDelivery?.refreshAvailability()
        conversationViewModel.refresh()
        threadViewModel.refresh()
    }
}
