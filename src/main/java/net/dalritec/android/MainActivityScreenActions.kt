/*
 * Top-level actions for the main activity screen that update the screen's Compose state and hand
 * the rest of the work to shared helpers such as navigateTo, openThread, loadContacts,
 * searchDiscovery, createConversation and manageConversation. None of these functions keeps state
 * of its own: every screen value arrives as a State or MutableState, so the caller owns it and
 * must pass the same holders on every call for the actions to see each other's changes. Navigation
 * and draft or selection resets run synchronously, while contact edits and discovery joins and
 * subscriptions launch their work on the given CoroutineScope. Contact edits cancel a running
 * contacts load before launching, and closing discovery clears all search state before returning
 * to the conversation list.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationActionResult
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListUiState
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.conversations.ParticipantLabel
import net.dalritec.android.feature.conversations.participantLabel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.notifications.toThreadConversationKind
import net.dalritec.android.feature.thread.ThreadViewModel

internal fun openConversationById(
    conversationListState: State<ConversationListUiState>,
    threadViewModel: ThreadViewModel,
    selectedConversation: MutableState<ConversationListItem?>,
    screen: MutableState<AndroidAppScreen>,
    navigationGeneration: MutableState<Long>,
    chatId: String,
) {
    // The lookup uses the list snapshot held at call time, so an id that is not yet in the list is
    // a silent no-op: for chatId "c1" with a list holding only "c2", firstOrNull returns null and
    // neither the screen nor the selection changes.
    val item = conversationListState.value.conversations.firstOrNull { it.id == chatId }
    if (item != null) {
        // openThread receives both the item's id and the kind converted with
        // toThreadConversationKind, plus the item itself, so the selection and the thread view
        // start from the same list entry.
        openThread(
            threadViewModel,
            selectedConversation,
            screen,
            navigationGeneration,
            item.id,
            item.kind.toThreadConversationKind(),
            item,
        )
    }
}

internal fun openContacts(
    screen: MutableState<AndroidAppScreen>,
    navigatedAt: MutableState<Long>,
    scope: CoroutineScope,
    graph: AndroidAppGraph,
    contactsJob: MutableState<Job?>,
    contactsLoading: MutableState<Boolean>,
    contactsMessage: MutableState<String?>,
    contacts: MutableState<List<ContactEntry>>,
) {
    // The screen is switched first, then loading starts with the same job, loading, message and
    // list holders that addContact and removeContact later cancel and reset.
    navigateTo(screen, navigatedAt, AndroidAppScreen.Contacts)
    loadContacts(scope, graph, contactsJob, contactsLoading, contactsMessage, contacts)
}

/**
 * Only navigates; no discovery state is reset here, so the screen shows whatever query and results
 * are still held, which closeDiscovery clears on the way out.
 */
internal fun openDiscovery(screen: MutableState<AndroidAppScreen>, navigatedAt: MutableState<Long>) {
    navigateTo(screen, navigatedAt, AndroidAppScreen.Discovery)
}

internal fun openCreate(
    createMessage: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigatedAt: MutableState<Long>,
) {
    // The create message is cleared before navigating, so a result from an earlier create attempt
    // is not shown on entering the Create screen.
    createMessage.value = null
    navigateTo(screen, navigatedAt, AndroidAppScreen.Create)
}

internal fun openManage(
    selectedManageConversation: MutableState<ConversationListItem?>,
    inviteUserDraft: MutableState<String>,
    manageFeedback: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigatedAt: MutableState<Long>,
    item: ConversationListItem,
) {
    // The invite draft and the feedback belong to the previously managed conversation, so
    // both are reset when another item is selected.
    selectedManageConversation.value = item
    inviteUserDraft.value = ""
    manageFeedback.value = null
    navigateTo(screen, navigatedAt, AndroidAppScreen.Manage)
}

internal fun openSettings(screen: MutableState<AndroidAppScreen>, navigatedAt: MutableState<Long>) {
    navigateTo(screen, navigatedAt, AndroidAppScreen.Settings)
}

internal fun addContact(
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    contactsJob: MutableState<Job?>,
    contactsLoading: MutableState<Boolean>,
    context: Context,
    contacts: MutableState<List<ContactEntry>>,
    contactsFeedback: MutableState<String?>,
    userId: String,
) {
    // Stops any contacts load still running, so it cannot overwrite the list once the add has
    // taken over.
    contactsJob.value?.cancel()
    // The flag is cleared by hand because the load it tracked has just been cancelled.
    contactsLoading.value = false
    // Login state and session generation are read before launching, so handleContactAdd works with
    // the values at the time of the tap rather than whatever they are when the coroutine runs.
    val loginState: LoginUiState = loginViewModel.uiState.value
    val sessionGeneration = graph.sessionGeneration()
    // The launched job is not stored in contactsJob, so a later call here cannot cancel it.
    scope.launch {
        handleContactAdd(
            sessionGeneration,
            graph,
            loginState,
            context,
            userId,
            loginViewModel,
            contacts,
            contactsFeedback,
        )
    }
}

internal fun removeContact(
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    contactsJob: MutableState<Job?>,
    contactsLoading: MutableState<Boolean>,
    context: Context,
    contacts: MutableState<List<ContactEntry>>,
    contactsFeedback: MutableState<String?>,
    userId: String,
) {
    // Same order as the add path: cancel the contacts load, clear its loading flag, then capture
    // login state and session generation before launching.
    contactsJob.value?.cancel()
    contactsLoading.value = false
    val loginState: LoginUiState = loginViewModel.uiState.value
    val sessionGeneration = graph.sessionGeneration()
    scope.launch {
        // handleContactRemove takes the same arguments in the same order as handleContactAdd, with
        // the session generation and login state captured just above.
        handleContactRemove(
            sessionGeneration,
            graph,
            loginState,
            context,
            userId,
            loginViewModel,
            contacts,
            contactsFeedback,
        )
    }
}

/**
 * Returns from the profile view to the conversation list without changing any other state.
 */
private fun backToConversationsFromProfile(screen: MutableState<AndroidAppScreen>, navigatedAt: MutableState<Long>) {
    navigateTo(screen, navigatedAt, AndroidAppScreen.Conversations)
}

internal fun onDiscoveryQueryChanged(
    discoveryQuery: MutableState<String>,
    discoveryCursor: MutableState<String?>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryMessage: MutableState<String?>,
    query: String,
) {
    // Any change to the query drops results, paging cursor and the searched flag, so a later page
    // request cannot mix entries or a cursor from the previous query.
    discoveryQuery.value = query
    discoveryCursor.value = null
    discoveryResults.value = emptyList()
    discoveryHasSearched.value = false
    // A status message from the previous search is cleared along with the rest.
    discoveryMessage.value = null
}

internal fun runDiscoverySearch(
    scope: CoroutineScope,
    discoveryJob: MutableState<Job?>,
    loginUiState: State<LoginUiState>,
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    discoveryQuery: MutableState<String>,
    discoveryMessage: MutableState<String?>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryLoading: MutableState<Boolean>,
    discoveryCursor: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    context: Context,
) {
    // The arguments are reordered to match searchDiscovery's parameter order, which differs from
    // this function's; the loading and searched flags are both MutableState<Boolean>, so swapping
    // them would still compile. No trailing arguments are given, so searchDiscovery's defaults
    // apply.
    searchDiscovery(
        scope, discoveryQuery, loginUiState, loginViewModel, graph, discoveryJob, discoveryLoading,
        discoveryHasSearched, discoveryResults, discoveryCursor, discoveryMessage, screen, context,
    )
}

internal fun searchDiscoveryByName(
    scope: CoroutineScope,
    discoveryJob: MutableState<Job?>,
    loginUiState: State<LoginUiState>,
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    discoveryQuery: MutableState<String>,
    discoveryMessage: MutableState<String?>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryLoading: MutableState<Boolean>,
    discoveryCursor: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    context: Context,
) {
    // The only difference from runDiscoverySearch is the trailing true.
    searchDiscovery(
        scope, discoveryQuery, loginUiState, loginViewModel, graph, discoveryJob, discoveryLoading,
        discoveryHasSearched, discoveryResults, discoveryCursor, discoveryMessage, screen, context, true,
    )
}

/**
 * The cursor parameter is non-null, and the discoveryCursor holder is still passed through, so
 * searchDiscovery receives both the explicit value and the holder.
 */
internal fun loadMoreDiscoveryNames(
    cursor: String,
    scope: CoroutineScope,
    discoveryJob: MutableState<Job?>,
    loginUiState: State<LoginUiState>,
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    discoveryQuery: MutableState<String>,
    discoveryMessage: MutableState<String?>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryLoading: MutableState<Boolean>,
    discoveryCursor: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    context: Context,
) {
    // Same as searchDiscoveryByName, but also passes an explicit cursor instead of leaving it to
    // searchDiscovery.
    searchDiscovery(
        scope, discoveryQuery, loginUiState, loginViewModel, graph, discoveryJob, discoveryLoading,
        discoveryHasSearched, discoveryResults, discoveryCursor, discoveryMessage, screen, context, true, cursor,
    )
}

internal fun joinDiscoveredGroup(
    scope: CoroutineScope,
    context: Context,
    conversationListViewModel: ConversationListViewModel,
    graph: AndroidAppGraph,
    discoveryMessage: MutableState<String?>,
    groupId: String,
) {
    // No job is kept for this launch and no loading flag is set; the outcome is reported only
    // through discoveryMessage. Note that joinDiscoveryGroup takes groupId before the message
    // holder, which is the reverse of this function's order.
    scope.launch {
        joinDiscoveryGroup(context, conversationListViewModel, graph, groupId, discoveryMessage)
    }
}

internal fun subscribeDiscoveredChannel(
    scope: CoroutineScope,
    context: Context,
    conversationListViewModel: ConversationListViewModel,
    graph: AndroidAppGraph,
    discoveryMessage: MutableState<String?>,
    channelId: String,
) {
    // Same pattern as joinDiscoveredGroup: launched without keeping the job, with the result
    // reported through discoveryMessage.
    scope.launch {
        subscribeDiscoveryChannel(context, conversationListViewModel, graph, channelId, discoveryMessage)
    }
}

internal fun closeDiscovery(
    discoveryJob: MutableState<Job?>,
    discoveryQuery: MutableState<String>,
    discoveryCursor: MutableState<String?>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryLoading: MutableState<Boolean>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryMessage: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigatedAt: MutableState<Long>,
) {
    // Search state is cleared before navigating. Because openDiscovery resets nothing itself, the
    // next visit to Discovery starts from whatever clearDiscovery leaves in these holders.
    clearDiscovery(
        discoveryJob, discoveryQuery, discoveryCursor, discoveryResults,
        discoveryLoading, discoveryHasSearched, discoveryMessage,
    )
    navigateTo(screen, navigatedAt, AndroidAppScreen.Conversations)
}

/**
 * Leaves the Create screen for the conversation list. createMessage is left as it is, and
 * openCreate clears it on the next entry.
 */
private fun backToConversationsFromCreate(screen: MutableState<AndroidAppScreen>, navigatedAt: MutableState<Long>) {
    navigateTo(screen, navigatedAt, AndroidAppScreen.Conversations)
}

internal fun createDirectConversation(
    cacheScope: AccountCacheScope,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    createPending: MutableState<Boolean>,
    screen: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    navigationGeneration: MutableState<Long>,
    peer: String,
) {
    // All four create paths share createConversation for pending state, feedback and navigation;
    // only the repository call in the trailing lambda differs.
    createConversation(
        scope, createPending, screen, createFeedback,
        conversationListViewModel, context, navigationGeneration, cacheScope,
    ) {
        // cacheScope goes both to createConversation and to this repository call. The
        // secret-conversation and channel calls below do not pass it to the repository, while
        // createGroup does.
        graph.conversationRepository.openDirectConversation(peer, cacheScope)
    }
}

internal fun createSecretConversation(
    cacheScope: AccountCacheScope,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    createPending: MutableState<Boolean>,
    screen: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    navigationGeneration: MutableState<Long>,
    peer: String,
) {
    createConversation(
        scope, createPending, screen, createFeedback,
        conversationListViewModel, context, navigationGeneration, cacheScope,
    ) {
        // Unlike openDirectConversation, this call takes only the peer, with no cache scope.
        graph.conversationRepository.openSecretConversation(peer)
    }
}

internal fun createGroup(
    cacheScope: AccountCacheScope,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    createPending: MutableState<Boolean>,
    screen: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    navigationGeneration: MutableState<Long>,
    name: String,
    description: String,
    participants: List<String>,
) {
    createConversation(
        scope, createPending, screen, createFeedback,
        conversationListViewModel, context, navigationGeneration, cacheScope,
    ) {
        // Name, description and participants are passed through unchanged, and no checks on empty
        // names or an empty participant list are made here.
        graph.conversationRepository.createGroup(name, description, participants, cacheScope)
    }
}

internal fun createChannel(
    cacheScope: AccountCacheScope,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    createPending: MutableState<Boolean>,
    screen: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    navigationGeneration: MutableState<Long>,
    name: String,
    description: String,
    participants: List<String>,
) {
    createConversation(
        scope, createPending, screen, createFeedback,
        conversationListViewModel, context, navigationGeneration, cacheScope,
    ) {
        // Takes the same inputs as createGroup except cacheScope, which reaches only
        // createConversation.
        graph.conversationRepository.createChannel(name, description, participants)
    }
}

/**
 * Reads the contact list for the given account cache scope straight from contactsRepository.
 */
private fun listContacts(graph: AndroidAppGraph, cacheScope: AccountCacheScope): List<ContactEntry> =
    graph.contactsRepository.listContacts(cacheScope)

internal fun closeManage(
    selectedManageConversation: MutableState<ConversationListItem?>,
    screen: MutableState<AndroidAppScreen>,
    navigatedAt: MutableState<Long>,
) {
    // The managed item is cleared on close, so nothing points at the old conversation after
    // leaving Manage. openManage sets a fresh item, draft and feedback on the next entry.
    selectedManageConversation.value = null
    navigateTo(screen, navigatedAt, AndroidAppScreen.Conversations)
}

// Falls back to an empty label when the profile is missing or cannot be loaded.
internal fun participantLabelFor(
    graph: AndroidAppGraph,
    cacheScope: AccountCacheScope,
    userId: String,
): ParticipantLabel {
    // runCatching turns any exception from loading or labelling into null, so a failure and a
    // missing profile both reach the same default below.
    val label = runCatching {
        // The safe call skips participantLabel when loadPublicProfile returns null.
        graph.profileRepository.loadPublicProfile(userId, cacheScope)?.participantLabel()
    }.getOrNull()
    return label ?: ParticipantLabel()
}

/**
 * Replaces the invite draft with the new text as typed, with no trimming or checks.
 */
private fun onInviteUserDraftChanged(inviteUserDraft: MutableState<String>, value: String) {
    inviteUserDraft.value = value
}

internal fun addChannelSubscriber(
    graph: AndroidAppGraph,
    item: ConversationListItem,
    scope: CoroutineScope,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigationGeneration: MutableState<Long>,
    selectedConversation: MutableState<ConversationListItem?>,
    userId: String,
) {
    // The subscriber actions and closeChannel share manageConversation for feedback, navigation
    // and selection; each supplies only the repository call for item.id.
    manageConversation(
        scope, conversationListViewModel, context, manageFeedback,
        screen, navigationGeneration, selectedConversation,
    ) {
        // The lambda targets the managed item's id and adds the given userId; feedback, navigation
        // and selection are handled by manageConversation.
        graph.conversationRepository.addChannelSubscriber(item.id, userId)
    }
}

internal fun removeChannelSubscriber(
    graph: AndroidAppGraph,
    item: ConversationListItem,
    scope: CoroutineScope,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigationGeneration: MutableState<Long>,
    selectedConversation: MutableState<ConversationListItem?>,
    userId: String,
) {
    manageConversation(
        scope, conversationListViewModel, context, manageFeedback,
        screen, navigationGeneration, selectedConversation,
    ) {
        // Mirrors addChannelSubscriber with the same item.id and userId pair, differing only in
        // the repository call.
        graph.conversationRepository.removeChannelSubscriber(item.id, userId)
    }
}

internal fun closeChannel(
    graph: AndroidAppGraph,
    item: ConversationListItem,
    scope: CoroutineScope,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigationGeneration: MutableState<Long>,
    selectedConversation: MutableState<ConversationListItem?>,
) {
    manageConversation(
        scope, conversationListViewModel, context, manageFeedback,
        screen, navigationGeneration, selectedConversation,
    ) {
        // Needs no user id, so this is the only channel action here that passes item.id alone.
        graph.conversationRepository.closeChannel(item.id)
    }
}

internal fun runConversationAction(
    graph: AndroidAppGraph,
    item: ConversationListItem,
    scope: CoroutineScope,
    conversationListViewModel: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screen: MutableState<AndroidAppScreen>,
    navigationGeneration: MutableState<Long>,
    selectedConversation: MutableState<ConversationListItem?>,
) {
    // Unlike the three channel actions, this lambda calls removeConversation on the graph itself,
    // not on conversationRepository, and passes the whole item rather than item.id.
    manageConversation(
        scope, conversationListViewModel, context, manageFeedback,
        screen, navigationGeneration, selectedConversation,
    ) {
        // Removes the item's conversation.
        graph.removeConversation(item)
    }
}
