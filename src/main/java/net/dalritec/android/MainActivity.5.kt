package net.dalritec.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.ui.DalritecTheme
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.auth.RegistrationConfirmationState
import net.dalritec.android.feature.conversations.ConversationActionResult
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.RealtimeBackgroundDelivery
import net.dalritec.android.feature.thread.ThreadViewModel

private fun searchDiscovery(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    loginState: State<LoginUiState>,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    searchJob: MutableState<Job?>,
    discoveryLoading: MutableState<Boolean>,
    discoveryBusy: MutableState<Boolean>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryCursor: MutableState<String?>,
    discoveryFeedback: MutableState<String?>,
    screenState: MutableState<AndroidAppScreen>,
    context: Context,
    byName: Boolean,
    cursor: String?,
) {
    val query = readSearchQuery(searchQuery).trim()
    // The login state is read once and reused after the IO call, so the later check compares
    // against the session that started the request.
    val loginUiState = readLoginState(loginState)
    // A blank or whitespace-only query, or a login that is no longer current, starts nothing and
    // leaves the existing results untouched.
    if (query.isEmpty() || !isCurrentLogin(model, graph, loginUiState)) return
    // Only one search runs at a time. The previous job is cancelled so a slower earlier query
    // cannot overwrite the newer one.
    readSearchJob(searchJob)?.cancel()
    setDiscoveryLoading(discoveryLoading, true)
    setDiscoveryBusy(discoveryBusy, true)
    // A null cursor means a fresh search, so earlier results and the paging cursor are cleared.
    // With a cursor, the list is kept and the next page is appended.
    if (cursor == null) {
        setDiscoveryResults(discoveryResults, emptyList())
        setDiscoveryCursor(discoveryCursor, null)
    }
    setDiscoveryFeedback(discoveryFeedback, null)
    val job =
        scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    loadDiscoveryPage(loginUiState, model, graph, byName, query, cursor)
                }
            // The page is applied only if the user is still on Discovery and the login read before
            // launch is still current. Otherwise it is dropped, so results from an earlier session
            // or another screen never appear.
            if (readScreen(screenState) != AndroidAppScreen.Discovery || !isCurrentLogin(model, graph, loginUiState)) return@launch
            // A null result runs neither branch. On failure, the existing results and cursor are
            // kept and only the feedback message is set.
            result?.onSuccess { page ->
                setDiscoveryResults(
                    discoveryResults,
                    if (cursor == null) {
                        page.entries
                    } else {
                        // The current results are read when the page arrives, not at launch. For
                        // example, 20 shown entries plus a 20-entry page give 40.
                        readDiscoveryResults(discoveryResults) + page.entries
                    },
                )
                setDiscoveryCursor(discoveryCursor, page.nextCursor)
            }?.onFailure {
                setDiscoveryFeedback(
                    discoveryFeedback,
                    context.getString(R.string.discovery_search_failed),
                )
            }
            setDiscoveryLoading(discoveryLoading, false)
        }
    setSearchJob(searchJob, job)
}

private fun createConversation(
    scope: CoroutineScope,
    createLoading: MutableState<Boolean>,
    screenState: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    model: ConversationListViewModel,
    context: Context,
    pendingThreadNavigation: MutableState<Long?>,
    requestScope: AccountCacheScope,
    action: () -> ConversationActionResult,
) {
    // The request is ignored while a create is already in flight, when the account scope has
    // changed, or when the Create screen is no longer shown. This means a repeated tap cannot
    // start a second create.
    if (readCreateLoading(createLoading) || !requestScope.isCurrent() || readScreen(screenState) != AndroidAppScreen.Create) {
        return
    }
    setCreateLoading(createLoading, true)
    setCreateFeedback(createFeedback, null)
    scope.launch {
        val result = withContext(Dispatchers.IO) { createConversationResult(requestScope, action) }
        // If the account changed during the call, nothing is touched, so state now belonging to
        // another account is not altered.
        if (!requestScope.isCurrent()) return@launch
        // Loading is cleared before the screen check, so leaving Create mid-request does not leave
        // the flag set and block later creates.
        setCreateLoading(createLoading, false)
        if (readScreen(screenState) != AndroidAppScreen.Create) return@launch
        // Only an Opened result counts as success. Every other result shows the generic failure
        // message.
        if (result is ConversationActionResult.Opened) {
            navigateTo(screenState, pendingThreadNavigation, AndroidAppScreen.Conversations)
            model.refresh()
        } else {
            setCreateFeedback(createFeedback, context.getString(R.string.conversation_action_failed))
        }
    }
}

private fun manageConversation(
    scope: CoroutineScope,
    model: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screenState: MutableState<AndroidAppScreen>,
    pendingThreadNavigation: MutableState<Long?>,
    selectedConversation: MutableState<ConversationListItem?>,
    action: () -> ConversationActionResult,
) {
    scope.launch {
        // Feedback is cleared inside the coroutine, right before the action runs.
        setManageFeedback(manageFeedback, null)
        val result = withContext(Dispatchers.IO) { manageConversationResult(action) }
        // On Opened, the selection is cleared and the list refreshed after navigating to
        // Conversations. Any other result keeps the selection and shows the failure message.
        if (result is ConversationActionResult.Opened) {
            navigateTo(screenState, pendingThreadNavigation, AndroidAppScreen.Conversations)
            setSelectedConversation(selectedConversation, null)
            model.refresh()
        } else {
            setManageFeedback(manageFeedback, context.getString(R.string.conversation_action_failed))
        }
    }
}

@Composable
private fun DalritecAndroidAppThemeContent(
    preference: ThemePreference,
    searchQuery: MutableState<String>,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    searchJob: MutableState<Job?>,
    loginState: State<LoginUiState>,
    unreadState: State<TabUnreadState>,
    presenceState: State<Map<String, OnlineStatus>>,
    loginModel: LoginViewModel,
    conversationModel: ConversationListViewModel,
    threadModel: ThreadViewModel,
    initialQuery: String?,
    discoveryCursor: MutableState<String?>,
    discoveryFeedback: MutableState<String?>,
    discoveryStatus: State<DiscoveryUiStatus?>,
    discoveryItems: MutableState<List<DiscoveryEntry>>,
    conversationsState: MutableState<List<ConversationListItem>>,
    createState: MutableState<ConversationCreateUiState>,
    createFeedback: MutableState<String?>,
    manageState: MutableState<ConversationManageUiState>,
    manageFeedback: MutableState<String?>,
    selectedConversation: MutableState<ConversationListItem?>,
    listState: LazyListState,
    context: Context,
    requestScope: AccountCacheScope,
    draftState: MutableState<String>,
    loginUiState: LoginUiState,
    appScope: CoroutineScope,
    notificationsState: MutableState<List<NotificationContract>>,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationController: NotificationPermissionController,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    realtimeDelivery: RealtimeBackgroundDelivery,
    pushRuntime: NativePushRuntime,
    permissionState: MutableState<RealtimeBackgroundPermissionSnapshot>,
    darkTheme: Boolean,
    registrationState: RegistrationConfirmationState,
    composeState: MutableState<Boolean>,
    replyState: MutableState<MessageContract?>,
    threadState: MutableState<Long?>,
    readState: State<ReadProjectionState?>,
    menuState: MutableState<Boolean>,
    dialogState: MutableState<String?>,
    sheetState: MutableState<Boolean>,
    filterState: MutableState<String>,
    sortState: MutableState<String>,
    selectionState: MutableState<Boolean>,
    scrollState: MutableState<Boolean>,
    bannerState: MutableState<String?>,
    toastState: MutableState<String?>,
    errorState: MutableState<String?>,
    retryState: MutableState<Boolean>,
    refreshState: MutableState<Boolean>,
    progressState: MutableState<Boolean>,
    uploadState: MutableState<Boolean>,
    overlayState: State<Boolean>,
    focusState: State<Boolean>,
    editState: MutableState<String?>,
    removeState: MutableState<String?>,
    archiveState: MutableState<String?>,
    muteState: MutableState<String?>,
) {
    // The same preference drives the theme and is also passed on to the screen content.
    DalritecTheme(preference) {
        DalritecAndroidAppScreenContent(
            searchQuery, graph, scope, snackbarHostState, searchJob, loginState, unreadState, presenceState,
            loginModel, conversationModel, threadModel, initialQuery, discoveryCursor, discoveryFeedback, discoveryStatus,
            discoveryItems, conversationsState, createState, createFeedback, manageState, manageFeedback,
            selectedConversation, listState, context, requestScope, draftState, loginUiState, appScope, preference,
            notificationsState, notificationLauncher, notificationController, permissionLauncher, realtimeDelivery, pushRuntime, permissionState,
            darkTheme, registrationState,
            composeState, replyState, threadState, readState,
            menuState, dialogState, sheetState, filterState, sortState, selectionState, scrollState,
            bannerState, toastState, errorState, retryState, refreshState,
            progressState, uploadState, overlayState, focusState,
            editState, removeState, archiveState, muteState,
        )
    }
}
