/*
 * Runs discovery searches and conversation create and manage actions for the composable UI. Each
 * function does its blocking work on Dispatchers.IO inside the given scope, then writes results
 * back into MutableState holders that the screens read. Before applying a result, searchDiscovery
 * and createConversation recheck that the screen and account are still current, so late responses
 * are dropped. manageConversation applies its result without those checks.
 */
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

/**
 * A null cursor starts a fresh search that replaces the results. A non-null cursor, taken from the
 * previous page's nextCursor, appends the next page to the entries already shown.
 */
internal fun searchDiscovery(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    loginState: State<LoginUiState>,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    searchJob: MutableState<Job?>,
    discoveryLoading: MutableState<Boolean>,
    discoveryHasSearched: MutableState<Boolean>,
    discoveryResults: MutableState<List<DiscoveryEntry>>,
    discoveryCursor: MutableState<String?>,
    discoveryFeedback: MutableState<String?>,
    screenState: MutableState<AndroidAppScreen>,
    context: Context,
    byName: Boolean = false,
    cursor: String? = null,
) {
    val query = searchQuery.value.trim()
    val loginUiState = loginState.value
    // A blank or whitespace-only query, or a stale login, returns before any state changes, so
    // loading and feedback keep their old values.
    if (query.isEmpty() || !isCurrentLogin(model, graph, loginUiState)) return
    // Cancelling the earlier job stops an older search still in flight from overwriting the
    // results of this newer one.
    searchJob.value?.cancel()
    discoveryLoading.value = true
    discoveryHasSearched.value = true
    if (cursor == null) {
        discoveryResults.value = emptyList()
        discoveryCursor.value = null
    }
    discoveryFeedback.value = null
    val job =
        scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    // The login state captured before launch is the one rechecked after the IO
                    // call, so a login change while the request runs discards the page.
                    searchDiscoveryLoaded(loginUiState, model, graph, byName, query, cursor)
                }
            // Loading is cleared before the checks below, so a dropped page does not leave the
            // indicator on.
            discoveryLoading.value = false
            if (screenState.value != AndroidAppScreen.Discovery || !isCurrentLogin(model, graph, loginUiState)) return@launch
            // A null result leaves both the results and the feedback untouched.
            result?.onSuccess { page ->
                discoveryResults.value =
                    if (cursor == null) {
                        page.entries
                    } else {
                        // Paging appends, so entries from earlier pages stay in their original
                        // order ahead of the new ones.
                        discoveryResults.value + page.entries
                    }
                discoveryCursor.value = page.nextCursor
            }?.onFailure {
                discoveryFeedback.value = context.getString(R.string.discovery_search_failed)
            }
        }
    searchJob.value = job
}

internal fun createConversation(
    scope: CoroutineScope,
    createLoading: MutableState<Boolean>,
    screenState: MutableState<AndroidAppScreen>,
    createFeedback: MutableState<String?>,
    model: ConversationListViewModel,
    context: Context,
    pendingThreadNavigation: MutableState<Long>,
    requestScope: AccountCacheScope,
    action: () -> ConversationActionResult,
) {
    // The loading flag blocks a second submit while one is running, and the request is refused
    // unless the account scope and the Create screen are both current.
    if (createLoading.value || !requestScope.isCurrent() || screenState.value != AndroidAppScreen.Create) {
        return
    }
    createLoading.value = true
    createFeedback.value = null
    scope.launch {
        val result = withContext(Dispatchers.IO) { CreateConversationResultLambda(requestScope, action).run() }
        // Results for an account scope that is no longer current are discarded before any state is
        // written.
        if (!requestScope.isCurrent()) return@launch
        createLoading.value = false
        if (screenState.value != AndroidAppScreen.Create) return@launch
        // Only Opened counts as success. Every other result shows the generic failure message.
        if (result is ConversationActionResult.Opened) {
            navigateTo(screenState, pendingThreadNavigation, AndroidAppScreen.Conversations)
            model.refresh()
        } else {
            createFeedback.value = context.getString(R.string.conversation_action_failed)
        }
    }
}

internal fun manageConversation(
    scope: CoroutineScope,
    model: ConversationListViewModel,
    context: Context,
    manageFeedback: MutableState<String?>,
    screenState: MutableState<AndroidAppScreen>,
    pendingThreadNavigation: MutableState<Long>,
    selectedConversation: MutableState<ConversationListItem?>,
    action: () -> ConversationActionResult,
) {
    // Unlike createConversation, this has no loading guard and no screen or account check, so
    // repeated calls run concurrently.
    scope.launch {
        manageFeedback.value = null
        val result = withContext(Dispatchers.IO) { ManageConversationResultLambda(action).run() }
        if (result is ConversationActionResult.Opened) {
            navigateTo(screenState, pendingThreadNavigation, AndroidAppScreen.Conversations)
            // The selection is cleared only on success, so after a failure the same conversation
            // stays selected.
            selectedConversation.value = null
            model.refresh()
        } else {
            manageFeedback.value = context.getString(R.string.conversation_action_failed)
        }
    }
}
