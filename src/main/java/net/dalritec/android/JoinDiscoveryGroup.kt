/*
 * Subscribes to a discovery channel by id off the main thread, then reports the outcome as a
 * localized string in the shared feedback state and refreshes the conversation list only on
 * success.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryActionResult

internal suspend fun joinDiscoveryGroup(
    context: Context,
    conversationViewModel: ConversationListViewModel,
    appGraph: AndroidAppGraph,
    groupId: String,
    discoveryFeedbackState: MutableState<String?>
) {
    // The repository join runs on the IO dispatcher, and the function resumes in the caller's
    // context before writing the state.
    val result = withContext(Dispatchers.IO) {
        appGraph.discoveryRepository.joinGroup(groupId)
    }

    // Any result other than Joined gets the generic failure text.
    if (result is DiscoveryActionResult.Joined) {
        discoveryFeedbackState.value = context.getString(R.string.discovery_joined)
        conversationViewModel.refresh()
    } else {
        discoveryFeedbackState.value = context.getString(R.string.conversation_action_failed)
    }
}
