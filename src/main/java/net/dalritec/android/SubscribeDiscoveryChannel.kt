/*
 * Subscribes to a discovery channel by id on the IO dispatcher, then writes a localized success or
 * failure message into the feedback state and refreshes the conversation list only on success.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryActionResult

internal suspend fun subscribeDiscoveryChannel(
    context: Context,
    conversationViewModel: ConversationListViewModel,
    appGraph: AndroidAppGraph,
    channelId: String,
    discoveryFeedbackState: MutableState<String?>
) {
    val result = withContext(Dispatchers.IO) {
        appGraph.discoveryRepository.subscribeChannel(channelId)
    }

    // The repository signals a successful subscription with the same Joined result that group
    // joins use. Any other result shows the generic failure text.
    if (result is DiscoveryActionResult.Joined) {
        discoveryFeedbackState.value = context.getString(R.string.discovery_subscribed)
        conversationViewModel.refresh()
    } else {
        discoveryFeedbackState.value = context.getString(R.string.conversation_action_failed)
    }
}
