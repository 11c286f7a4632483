/*
 * Loads the account's contacts into Compose state and opens a direct chat with a user picked on
 * the contacts or discovery screen. Both flows capture an AccountCacheScope first and check
 * isCurrent() again after each IO step, so results that arrive after the account changes are
 * dropped. Contacts show the cached list first and are then replaced by the remote list. A direct
 * chat reuses an existing Direct conversation before asking the repository to open a new thread.
 * The counter in pendingThreadRequest lets only the newest open request act.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationKind
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.discovery.DiscoveryKind
import net.dalritec.android.feature.notifications.toThreadConversationKind
import net.dalritec.android.feature.thread.ThreadViewModel

internal fun loadContacts(
    scope: CoroutineScope,
    graph: AndroidAppGraph,
    contactsJob: MutableState<Job?>,
    contactsLoading: MutableState<Boolean>,
    contactsFeedback: MutableState<String?>,
    contacts: MutableState<List<ContactEntry>>
) {
    // If capturing the scope throws or returns null, nothing is launched and any earlier job keeps
    // running.
    val accountScope = runCatching { graph.contactsRepository.captureScope() }.getOrNull() ?: return
    // Cancelling the earlier load stops it at its next suspension point, so its late results
    // cannot overwrite this load's.
    contactsJob.value?.cancel()
    contactsJob.value = scope.launch {
        contactsLoading.value = true
        contactsFeedback.value = null
        val cached = withContext(Dispatchers.IO) { graph.cachedContacts(accountScope) }
        if (!accountScope.isCurrent()) return@launch
        // A cache hit hides the spinner early. The remote result below still replaces the list,
        // and if it fails, the cached list stays and the feedback message is shown.
        if (cached != null) {
            contacts.value = cached
            contactsLoading.value = false
        }
        val result = withContext(Dispatchers.IO) { graph.loadContacts(accountScope) }
        if (!accountScope.isCurrent()) return@launch
        result
            .onSuccess { contacts.value = it }
            .onFailure { contactsFeedback.value = it.message ?: "Request failed" }
        contactsLoading.value = false
    }
}

internal fun openDirectChat(
    model: LoginViewModel,
    accountScope: AccountCacheScope?,
    conversationModel: ConversationListViewModel,
    coroutineScope: CoroutineScope,
    graph: AndroidAppGraph,
    screen: MutableState<AndroidAppScreen>,
    contacts: MutableState<List<ContactEntry>>,
    discovery: MutableState<List<DiscoveryEntry>>,
    pendingThreadRequest: MutableState<Long>,
    threadModel: ThreadViewModel,
    selectedConversation: MutableState<ConversationListItem?>,
    context: Context,
    contactsFeedback: MutableState<String?>,
    discoveryFeedback: MutableState<String?>,
    userId: String
) {
    val login = model.uiState.value
    val token = login.accessToken ?: return
    // A missing or stale account scope aborts silently, without any feedback.
    val scope = accountScope?.takeIf { it.isCurrent() } ?: return
    if (!isCurrentLogin(model, graph, login)) return
    val currentScreen = screen.value
    // The display name and avatar come from the matching entry on the current screen. If the user
    // is not listed there, or another screen is showing, nothing happens.
    val fallback = when (currentScreen) {
        AndroidAppScreen.Contacts -> contacts.value.firstOrNull { it.userId == userId }?.let { it.displayName to it.avatarUrl }
        AndroidAppScreen.Discovery -> discovery.value.firstOrNull { it.id == userId && it.kind == DiscoveryKind.User }?.let { it.displayName to it.avatarUrl }
        else -> null
    } ?: return
    // Each call takes the next number. The coroutine compares it with the live value, so only the
    // newest request may act.
    pendingThreadRequest.value += 1
    val request = pendingThreadRequest.value
    // The conversation list is read before the launch, so the lookup uses what was visible when
    // the user tapped.
    val localConversations = conversationModel.uiState.value.conversations
    coroutineScope.launch {
        val result = withContext(Dispatchers.IO) {
            graph.resolveDirectConversation(userId, fallback.first, fallback.second, localConversations, scope)
        }
        graph.withNotificationLogin(token) {
            // A newer request, another account or another login makes this result stale.
            if (request != pendingThreadRequest.value || !scope.isCurrent() || !isCurrentLogin(model, graph, login)) return@withNotificationLogin false
            result
                .onSuccess { conversation ->
                    openThread(
                        threadModel,
                        selectedConversation,
                        screen,
                        pendingThreadRequest,
                        conversation.id,
                        conversation.kind.toThreadConversationKind(),
                        conversation
                    )
                    conversationModel.refresh()
                }
            // The error goes to the screen captured at call time, even if the user has since
            // navigated away.
            if (result.isFailure) {
                val message = context.getString(R.string.conversation_action_failed)
                if (currentScreen == AndroidAppScreen.Contacts) contactsFeedback.value = message
                else discoveryFeedback.value = message
            }
            // The lambda yields false for stale requests and failures, and true only when the
            // thread was opened.
            result.isSuccess
        }
    }
}

private fun AndroidAppGraph.cachedContacts(accountScope: AccountCacheScope): List<ContactEntry>? {
    if (!accountScope.isCurrent()) return null
    return contactsRepository.loadCachedContacts(accountScope)
}

private fun AndroidAppGraph.loadContacts(accountScope: AccountCacheScope): Result<List<ContactEntry>> {
    // Returning a failure instead of throwing keeps the IO block from raising. The caller's
    // isCurrent() check then drops this result.
    if (!accountScope.isCurrent()) return Result.failure(CancellationException("inactive profile scope"))
    return runCatching { contactsRepository.listContacts(accountScope) }
}

private fun AndroidAppGraph.resolveDirectConversation(
    targetUserId: String,
    displayName: String,
    avatarUrl: String?,
    localConversations: List<ConversationListItem>,
    accountScope: AccountCacheScope
): Result<ConversationListItem> = runCatching {
    if (!accountScope.isCurrent()) throw CancellationException("inactive profile scope")
    // Lookup order: first the visible list, then the first remote page, and only then a newly
    // opened thread. getOrThrow turns that call's failure into this Result's failure.
    localConversations.findDirectConversation(targetUserId)?.let { return@runCatching it }
    conversationRepository.loadConversationPage(accountScope).items
        .findDirectConversation(targetUserId)
        ?.let { return@runCatching it }
    conversationRepository.openDirectThread(
        peerUserId = targetUserId,
        displayName = displayName,
        avatarUrl = avatarUrl,
        visibleConversations = localConversations,
        scope = accountScope
    ).getOrThrow()
}

/**
 * Only Direct conversations with that counterpart match; the first match wins.
 */
private fun List<ConversationListItem>.findDirectConversation(targetUserId: String): ConversationListItem? =
    firstOrNull { conversation ->
        conversation.kind == ConversationKind.Direct &&
            conversation.avatarUserId == targetUserId
    }
