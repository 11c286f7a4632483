/*
 * Turns openDirectChat into a (String) -> Unit callback, so a caller passes only a peer id. The
 * constructor captures the login and conversation view models, the account cache scope, the work
 * scope, the app graph, the thread view model and the context. It also captures the Compose states
 * for the screen, contacts, discovery results, pending thread navigation, the selected
 * conversation and both feedback messages. Invoking it hands every captured value plus the peer id
 * to openDirectChat in one call.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.thread.ThreadViewModel

internal class OpenDirectChatCallback(
    private val loginViewModel: LoginViewModel,
    private val conversationSession: AccountCacheScope,
    private val conversationViewModel: ConversationListViewModel,
    private val workScope: CoroutineScope,
    private val appGraph: AndroidAppGraph,
    private val screenState: MutableState<AndroidAppScreen>,
    private val contactsState: MutableState<List<ContactEntry>>,
    private val discoveryResultsState: MutableState<List<DiscoveryEntry>>,
    private val pendingThreadNavigationState: MutableState<Long>,
    private val threadViewModel: ThreadViewModel,
    private val selectedConversationState: MutableState<ConversationListItem?>,
    private val context: Context,
    private val contactsFeedbackState: MutableState<String?>,
    private val discoveryFeedbackState: MutableState<String?>
) : (String) -> Unit {
    /**
     * Nothing is kept between calls beyond the captured references. Each peer id is therefore
     * handled with the same state holders and whatever values they contain at that moment.
     */
    override fun invoke(peerId: String) {
        openDirectChat(
            loginViewModel,
            conversationSession,
            conversationViewModel,
            workScope,
            appGraph,
            screenState,
            contactsState,
            discoveryResultsState,
            pendingThreadNavigationState,
            threadViewModel,
            selectedConversationState,
            context,
            contactsFeedbackState,
            discoveryFeedbackState,
            peerId
        )
    }
}
