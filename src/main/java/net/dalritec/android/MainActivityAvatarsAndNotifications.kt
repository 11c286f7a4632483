/*
 * Starts avatar loads for the signed-in user, conversation rows, contacts and discovery results,
 * clears the local media cache, asks for notification permission during setup and opens a
 * notification's target. Each avatar path reduces its input to a trimmed key and a repository
 * call, then passes both to loadAvatar along with the shared image, loading-key and failed-key
 * states. clearLocalMediaCache empties those same three states after a successful clear. Opening a
 * notification bumps a shared generation counter before launching, so an older request can tell
 * that a newer one has replaced it.
 */
package net.dalritec.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.conversationAvatarKey
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.core.model.selfProfileAvatarKey
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.discovery.DiscoveryKind
import net.dalritec.android.feature.notifications.NotificationNavigationTarget
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.NotificationPermissionUiState
import net.dalritec.android.feature.thread.ThreadViewModel

/**
 * The self avatar uses the fixed key from selfProfileAvatarKey, so unlike the other loaders there
 * is no id to check and no early return.
 */
internal fun loadSelfProfileAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
) {
    loadAvatar(model, graph, scope, avatarImages, avatarLoadingKeys, avatarFailedKeys, selfProfileAvatarKey()) {
        graph.profileRepository.loadSelfAvatar()
    }
}

/**
 * The trimmed id is used for both the key and the request, so " u1" and "u1" give the same key. An
 * id that is blank after trimming returns without calling loadAvatar.
 */
private fun loadPublicUserAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    userId: String,
) {
    val userIdValue = userId.trim()
    if (userIdValue.isEmpty()) {
        return
    }
    loadAvatar(
        model,
        graph,
        scope,
        avatarImages,
        avatarLoadingKeys,
        avatarFailedKeys,
        publicProfileAvatarKey(userIdValue),
    ) {
        graph.profileRepository.loadPublicAvatar(userIdValue)
    }
}

/**
 * Both ids must be non-blank after trimming, or nothing is loaded. The key is built from both
 * values, and the same trimmed values go to getConversationAvatarBinary.
 */
private fun loadConversationAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    conversationId: String,
    assetId: String,
) {
    val conversationIdValue = conversationId.trim()
    val assetIdValue = assetId.trim()
    if (conversationIdValue.isEmpty() || assetIdValue.isEmpty()) {
        return
    }
    loadAvatar(
        model,
        graph,
        scope,
        avatarImages,
        avatarLoadingKeys,
        avatarFailedKeys,
        conversationAvatarKey(conversationIdValue, assetIdValue),
    ) {
        graph.mediaRepository.getConversationAvatarBinary(
            assetId = assetIdValue,
            conversationId = conversationIdValue,
        )
    }
}

/**
 * Prefers the conversation's own image. A non-blank avatarAssetId loads by the item's id and
 * returns, so the user-avatar fallback below is never reached in that case.
 */
internal fun loadConversationItemAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    item: ConversationListItem,
) {
    val assetId = item.avatarAssetId?.trim().orEmpty()
    if (assetId.isNotEmpty()) {
        loadConversationAvatar(
            graph = graph,
            model = model,
            scope = scope,
            avatarImages = avatarImages,
            avatarLoadingKeys = avatarLoadingKeys,
            avatarFailedKeys = avatarFailedKeys,
            conversationId = item.id,
            assetId = assetId,
        )
        return
    }
    // The fallback needs both a non-blank user id and a non-blank avatarUrl. For example, a null
    // asset, user "u1" and a blank url load nothing.
    val userId = item.avatarUserId?.trim().orEmpty()
    val avatarUrl = item.avatarUrl
    if (userId.isNotEmpty() && !avatarUrl.isNullOrBlank()) {
        loadPublicUserAvatar(graph, model, scope, avatarImages, avatarLoadingKeys, avatarFailedKeys, userId)
    }
}

/**
 * avatarUrl only acts as a gate and is never sent. The fetch goes by userId, and a blank userId is
 * still dropped inside loadPublicUserAvatar.
 */
internal fun loadContactAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    entry: ContactEntry,
) {
    when {
        entry.avatarUrl.isNullOrBlank() -> Unit
        else -> {
            loadPublicUserAvatar(
                graph,
                model,
                scope,
                avatarImages,
                avatarLoadingKeys,
                avatarFailedKeys,
                entry.userId,
            )
        }
    }
}

/**
 * A user entry is fetched as a public profile keyed by entry.id. Groups and channels use entry.id
 * as the conversation id together with their trimmed asset id.
 */
internal fun loadDiscoveryAvatar(
    graph: AndroidAppGraph,
    model: LoginViewModel,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    entry: DiscoveryEntry,
) {
    when (entry.kind) {
        DiscoveryKind.User -> {
            if (!entry.avatarUrl.isNullOrBlank()) {
                loadPublicUserAvatar(
                    graph = graph,
                    model = model,
                    scope = scope,
                    avatarImages = avatarImages,
                    avatarLoadingKeys = avatarLoadingKeys,
                    avatarFailedKeys = avatarFailedKeys,
                    userId = entry.id,
                )
            }
        }
        DiscoveryKind.Group, DiscoveryKind.Channel -> {
            // Trimming here and again inside loadConversationAvatar gives the same value, so an
            // all-space asset id is skipped at this check.
            val assetId = entry.avatarAssetId?.trim()
            if (!assetId.isNullOrEmpty()) {
                loadConversationAvatar(
                    graph = graph,
                    model = model,
                    scope = scope,
                    avatarImages = avatarImages,
                    avatarLoadingKeys = avatarLoadingKeys,
                    avatarFailedKeys = avatarFailedKeys,
                    conversationId = entry.id,
                    assetId = assetId,
                )
            }
        }
    }
}

/**
 * Runs the clear on Dispatchers.IO inside the given scope. mediaCacheClearing stays true from the
 * start of the coroutine until both result branches have run.
 */
internal fun clearLocalMediaCache(
    scope: CoroutineScope,
    mediaCacheClearing: MutableState<Boolean>,
    mediaCacheFeedback: MutableState<String?>,
    appGraph: AndroidAppGraph,
    threadViewModel: ThreadViewModel,
    context: Context,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
) {
    scope.launch {
        mediaCacheClearing.value = true
        // Feedback is reset first so a message from an earlier clear is not shown while this one
        // runs.
        mediaCacheFeedback.value = null
        val result = withContext(Dispatchers.IO) {
            ClearLocalMediaCacheLambda(appGraph).run()
        }
        // Only on success are the avatar maps and sets emptied and the thread's cached attachment
        // binaries dropped. This keeps the UI from holding images or key marks from before the
        // clear; a failed clear leaves them all as they were.
        result.onSuccess { _ ->
            avatarImages.value = emptyMap()
            avatarLoadingKeys.value = emptySet()
            avatarFailedKeys.value = emptySet()
            threadViewModel.clearCachedAttachmentBinaries()
            mediaCacheFeedback.value = context.getString(R.string.profile_media_cache_cleared)
        }
        result.onFailure {
            mediaCacheFeedback.value = context.getString(R.string.profile_media_cache_clear_failed)
        }
        // This runs after whichever branch applied, so the flag is cleared on both success and
        // failure.
        mediaCacheClearing.value = false
    }
}

/**
 * The controller returns the next state synchronously and may call launch on the launcher with a
 * permission string. The result of launch arrives later through the launcher's own callback, so
 * nextState reflects the request being made, not the user's answer.
 */
internal fun requestNotificationPermissionFromSetup(
    controller: NotificationPermissionController,
    graph: AndroidAppGraph,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: MutableState<NotificationPermissionUiState>,
) {
    val nextState = controller.requestFromSetup { permission ->
        launcher.launch(permission)
    }
    // The UI state is set before the repository is told, so both hold the same nextState.
    state.value = nextState
    graph.notificationRepository.applyPermissionState(nextState)
}

internal fun openNotificationTarget(
    scope: CoroutineScope,
    pendingThreadNavigation: MutableState<Long>,
    pushSnackbar: SnackbarHostState,
    pushOpenError: String,
    graph: AndroidAppGraph,
    conversationViewModel: ConversationListViewModel,
    loginViewModel: LoginViewModel,
    contentLogin: MutableState<LoginUiState?>,
    threadViewModel: ThreadViewModel,
    selectedConversation: MutableState<ConversationListItem?>,
    screen: MutableState<AndroidAppScreen>,
    target: NotificationNavigationTarget,
    expected: LoginUiState,
) {
    // The counter is incremented before launch so each call gets its own number. For example, two
    // quick taps take 1 and 2; when the first coroutine finishes, it sees 2 != 1 and shows
    // nothing.
    pendingThreadNavigation.value = pendingThreadNavigation.value + 1L
    val request = pendingThreadNavigation.value
    scope.launch {
        // The shared counter, this request's number and the expected login all go to
        // presentNotificationTarget. A false result means the target was not opened.
        val opened = presentNotificationTarget(
            graph = graph,
            conversationListViewModel = conversationViewModel,
            navigationGeneration = pendingThreadNavigation,
            loginViewModel = loginViewModel,
            contentLogin = contentLogin,
            threadViewModel = threadViewModel,
            selectedConversation = selectedConversation,
            screen = screen,
            target = target,
            login = expected,
            generation = request,
        )
        // Only report the failure if no newer request started and the same login is still active.
        if (
            !opened &&
            request == pendingThreadNavigation.value &&
            isCurrentLogin(loginViewModel, graph, expected)
        ) {
            // showSnackbar suspends this coroutine until the snackbar is dismissed or times out.
            pushSnackbar.showSnackbar(pushOpenError)
        }
    }
}
