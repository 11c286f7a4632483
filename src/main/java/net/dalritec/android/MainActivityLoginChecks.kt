/*
 * Keeps navigation and background work tied to the login that started it. Each function checks
 * `isCurrentLogin` or captures a repository scope bound to the login's access token. When a check
 * fails it gives up with false, null or a `CancellationException`. `presentNotificationTarget`
 * resolves a notification's conversation on the IO dispatcher, drawing on the displayed list, the
 * cache and repository lookups. It then repeats every check before calling `openThread`, because
 * the login, generation or phase can change while it is suspended.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.notifications.NotificationNavigationTarget
import net.dalritec.android.feature.notifications.NotificationThreadDestination
import net.dalritec.android.feature.notifications.hasDisplayTitle
import net.dalritec.android.feature.notifications.resolveNotificationThread
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadViewModel

/**
 * Presents a notification target only when it still belongs to the current login,
 * navigation generation, and caller-provided navigation phase.
 */
internal suspend fun presentNotificationTarget(
    graph: AndroidAppGraph,
    conversationListViewModel: ConversationListViewModel,
    navigationGeneration: MutableState<Long>,
    loginViewModel: LoginViewModel,
    contentLogin: MutableState<LoginUiState?>,
    threadViewModel: ThreadViewModel,
    selectedConversation: MutableState<ConversationListItem?>,
    screen: MutableState<AndroidAppScreen>,
    target: NotificationNavigationTarget,
    login: LoginUiState,
    generation: Long,
    preferredKind: ThreadConversationKind? = null,
    isUserNavigationPhaseCurrent: () -> Boolean = { true }
): Boolean {
    // This first check skips all IO when the caller's generation, login or phase is already stale;
    // the same checks run again after resolution.
    if (
        generation != navigationGeneration.value ||
        !isCurrentLogin(loginViewModel, graph, login) ||
        !isUserNavigationPhaseCurrent()
    ) return false
    val accessToken = login.accessToken ?: return false
    // If `captureScope` or `requireAccessToken` throws, the result becomes null and the function
    // returns false, so every later lookup uses a scope that accepted this token.
    val scope = runCatching {
        graph.conversationRepository.captureScope().also { it.requireAccessToken(accessToken) }
    }.getOrNull() ?: return false
    // The on-screen conversation list is reused only when the displayed content matches this login
    // and the graph's navigation generation equals its session generation; otherwise the list may
    // belong to another session.
    val displayed = if (
        contentLogin.value?.matchesRealtimeLogin(login) == true &&
        graph.navigationGeneration == graph.sessionGeneration()
    ) {
        conversationListViewModel.uiState.value.conversations.firstOrNull {
            it.id == target.conversationId
        }
    } else {
        null
    }
    val destination = withContext(Dispatchers.IO) {
        runCatching {
            var resolvedConversation = displayed
            // The cache is read when no displayed item exists or it has no display title. A
            // displayed item whose `lifecycleState` is "removed" is left as is.
            if (
                (resolvedConversation == null || !resolvedConversation.hasDisplayTitle()) &&
                resolvedConversation?.lifecycleState != "removed"
            ) {
                val cached = graph.conversationRepository.loadCachedNotificationConversation(
                    target.conversationId,
                    scope
                )
                // A cached title replaces a missing one only when kind and `avatarUserId` match.
                // For example, an untitled displayed item with a null `avatarUrl` and a matching
                // cached entry takes the cached title and the cached avatar URL. A displayed
                // avatar URL is kept over the cached one.
                resolvedConversation = when {
                    resolvedConversation == null -> cached
                    cached != null &&
                        cached.kind == resolvedConversation.kind &&
                        cached.avatarUserId == resolvedConversation.avatarUserId &&
                        cached.hasDisplayTitle() -> resolvedConversation.copy(
                        title = cached.title,
                        avatarUrl = resolvedConversation.avatarUrl ?: cached.avatarUrl
                    )
                    else -> resolvedConversation
                }
            }
            // Every callback passed here uses the captured scope, so paged lookups, anchor loading
            // and display loading all stay bound to the same token.
            resolveNotificationThread(
                target = target,
                verifiedKind = preferredKind,
                cached = resolvedConversation,
                findConversation = { maxPages ->
                    graph.conversationRepository.findNotificationConversation(
                        target.conversationId,
                        scope,
                        maxPages
                    )
                },
                loadAnchor = { sequence, kind ->
                    graph.loadNotificationContext(
                        scope = scope,
                        chatId = target.conversationId,
                        messageId = target.messageId,
                        aroundSequence = sequence,
                        kind = kind
                    )
                },
                loadDisplay = { conversation ->
                    graph.loadNotificationDisplay(conversation, scope)
                }
            )
        }.getOrNull()
    }
    return graph.withNotificationLogin(accessToken) {
        // `scope.isCurrent()` is rechecked together with the login, generation and phase, because
        // the IO work may have outlived any of them.
        if (
            destination == null ||
            !scope.isCurrent() ||
            !isCurrentLogin(loginViewModel, graph, login) ||
            generation != navigationGeneration.value ||
            !isUserNavigationPhaseCurrent()
        ) {
            false
        } else {
            openThread(
                threadModel = threadViewModel,
                selectedConversation = selectedConversation,
                screen = screen,
                navigationGeneration = navigationGeneration,
                chatId = target.conversationId,
                kind = destination.kind,
                item = destination.conversation,
                notificationContext = destination.anchor,
                titleOverride = destination.displayTitle
            )
            // True means `openThread` was actually called with the resolved kind, item, anchor and
            // title.
            true
        }
    }
}

/**
 * Runs `block` on the IO dispatcher, with a login check before and after it. If the login changes
 * meanwhile, the computed value is dropped and a `CancellationException` is thrown instead. Any
 * side effects of `block` are not undone.
 */
internal suspend fun <T> runDiscoveryPreference(
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph,
    login: LoginUiState,
    block: () -> T
): T = withContext(Dispatchers.IO) {
    if (!isCurrentLogin(loginViewModel, graph, login)) {
        throw CancellationException("discovery session changed")
    }
    val value = block()
    if (!isCurrentLogin(loginViewModel, graph, login)) {
        throw CancellationException("discovery session changed")
    }
    value
}

/**
 * Returns null when there is no access token, the login is no longer current, or capturing the
 * scope throws.
 */
internal fun profileScopeForDisplayedAccount(
    login: LoginUiState,
    loginViewModel: LoginViewModel,
    graph: AndroidAppGraph
): AccountCacheScope? {
    val accessToken = login.accessToken ?: return null
    if (!isCurrentLogin(loginViewModel, graph, login)) return null
    val scope = runCatching { graph.profileRepository.captureScope() }.getOrNull() ?: return null
    // Accept only a snapshot that belongs to the displayed credential.
    return runCatching { scope.requireAccessToken(accessToken) }.getOrNull()?.let { scope }
}
