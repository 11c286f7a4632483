/*
 * Top-level callbacks for the main activity's UI: screen switches that go through navigateTo with
 * the caller's screen and screen-change states, profile edits that go through saveProfile,
 * realtime connection switching, logout teardown, thread viewport handling and opening external
 * links. Callers own all Compose state and pass it in as MutableState holders; these functions
 * only read and write those values. Profile edits share one pattern: each passes the same login,
 * saving, profile and locale states to saveProfile along with a lambda that receives an
 * AccountCacheScope and calls one profileRepository save method.
 */
package net.dalritec.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.ui.AndroidThemeMode
import net.dalritec.android.core.ui.saveThemeMode
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.feature.auth.AuthMode
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationActionResult
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryConsentSettings
import net.dalritec.android.feature.notifications.NativePushChatType
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.RealtimeBackgroundDelivery
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.profile.SelfProfile
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadUiState
import net.dalritec.android.feature.thread.ThreadViewModel
import net.dalritec.android.feature.thread.ThreadViewport

/**
 * Returns the repository's result unchanged and passes the item's id as a channel id, whatever
 * kind of conversation the item is.
 */
internal fun AndroidAppGraph.removeConversation(conversation: ConversationListItem): ConversationActionResult =
    conversationRepository.removeChannel(conversation.id)

/**
 * Has the same target as navigateToConversationsList.
 */
internal fun navigateToConversations(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Conversations)
}

/**
 * Discards the text and returns Unit. The suppression is needed because the parameter is never
 * read.
 */
@Suppress("UNUSED_PARAMETER")
internal fun ignoreText(text: String) = Unit

/**
 * Routes to the Contacts screen with the same two states as every other navigation helper here.
 */
internal fun navigateToContacts(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Contacts)
}

/**
 * Routes to the Discovery screen.
 */
internal fun navigateToDiscovery(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Discovery)
}

/**
 * Routes to the Create screen.
 */
internal fun navigateToCreate(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Create)
}

/**
 * Discards the conversation and returns Unit.
 */
@Suppress("UNUSED_PARAMETER")
internal fun ignoreConversation(conversation: ConversationListItem) = Unit

/**
 * Routes to the Settings screen.
 */
internal fun navigateToSettings(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Settings)
}

/**
 * saveProfile supplies the account scope to the lambda, so the display name is saved for whichever
 * account saveProfile resolves, not one chosen here.
 */
internal fun onDisplayNameChange(
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    loginUiState: LoginUiState,
    model: LoginViewModel,
    savingState: MutableState<Boolean>,
    profileState: MutableState<SelfProfile>,
    localeState: MutableState<SupportedLocale>,
    displayName: String,
) {
    saveProfile(scope, loginUiState, model, graph, savingState, profileState, localeState) { accountScope ->
        graph.profileRepository.saveDisplayName(displayName, accountScope)
    }
}

/**
 * Works like onDisplayNameChange, but the lambda saves the nickname.
 */
internal fun onNicknameChange(
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    loginUiState: LoginUiState,
    model: LoginViewModel,
    savingState: MutableState<Boolean>,
    profileState: MutableState<SelfProfile>,
    localeState: MutableState<SupportedLocale>,
    nickname: String,
) {
    saveProfile(scope, loginUiState, model, graph, savingState, profileState, localeState) { accountScope ->
        graph.profileRepository.saveNickname(nickname, accountScope)
    }
}

/**
 * Works like onDisplayNameChange, but the lambda saves the locale. localeState is only passed
 * through here and is not set directly.
 */
internal fun onLocaleChange(
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    loginUiState: LoginUiState,
    model: LoginViewModel,
    savingState: MutableState<Boolean>,
    profileState: MutableState<SelfProfile>,
    localeState: MutableState<SupportedLocale>,
    locale: SupportedLocale,
) {
    saveProfile(scope, loginUiState, model, graph, savingState, profileState, localeState) { accountScope ->
        graph.profileRepository.saveLocale(locale, accountScope)
    }
}

internal fun onThemeModeChange(
    context: Context,
    themeModeState: MutableState<AndroidThemeMode>,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    loginUiState: LoginUiState,
    model: LoginViewModel,
    savingState: MutableState<Boolean>,
    profileState: MutableState<SelfProfile>,
    localeState: MutableState<SupportedLocale>,
    mode: AndroidThemeMode,
) {
    // Picking the mode that is already active does nothing: nothing is written locally and no
    // profile save starts.
    if (themeModeState.value == mode) return
    // The mode is stored on the device and in state before any profile sync. A mode whose
    // explicitPreference is null therefore still takes effect locally.
    context.saveThemeMode(mode)
    themeModeState.value = mode
    // Only an explicit light/dark choice is synced to the profile.
    mode.explicitPreference?.let { preference ->
        saveProfile(scope, loginUiState, model, graph, savingState, profileState, localeState) { accountScope ->
            graph.profileRepository.saveTheme(preference, accountScope)
        }
    }
}

internal fun onAvatarPickRequest(
    avatarImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    loginUiState: LoginUiState,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    avatarScopeState: MutableState<AccountCacheScope?>,
) {
    // If no scope can be found for the displayed account, the function returns before storing a
    // scope or opening the picker.
    val scope = profileScopeForDisplayedAccount(loginUiState, model, graph) ?: return
    // The scope is stored before launch, so it reflects the account shown at the moment of the
    // request.
    avatarScopeState.value = scope
    // ImageOnly limits the system picker to images.
    avatarImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

internal fun updateRealtimeConnection(
    backgroundDelivery: RealtimeBackgroundDelivery?,
    suspendConnection: Boolean,
    loginUiState: State<LoginUiState>,
    activityResumedState: MutableState<Boolean>,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    realtimeClientState: MutableState<RealtimeClient?>,
) {
    val accessToken = loginUiState.value.accessToken
    // Nothing changes unless background delivery exists, a token is present, the app is resumed
    // and the login is still the current one.
    if (backgroundDelivery != null && accessToken != null && activityResumedState.value &&
        isCurrentLogin(model, graph, loginUiState.value)
    ) {
        // Suspending only stops background delivery; the foreground client is not touched in this
        // branch.
        if (suspendConnection) {
            // If start returns false, the foreground client stays connected.
            backgroundDelivery.stop()
        } else if (backgroundDelivery.start(accessToken)) {
            // Background delivery took over, so the foreground socket is dropped.
            realtimeClientState.value?.disconnect()
        }
    }
}

@Composable
internal fun DiscoveryConsentSettingsContent(
    loginViewModel: LoginViewModel,
    appGraph: AndroidAppGraph,
    loginUiStateHolder: State<LoginUiState>,
    profileSavingState: MutableState<Boolean>,
) {
    val loginUiState = loginUiStateHolder.value
    // Keyed by the realtime identity, or by the access token while there is none.
    key(loginUiState.realtimeIdentity, if (loginUiState.realtimeIdentity != null) null else loginUiState.accessToken) {
        // The settings are disabled while login is loading or a profile save is in progress.
        DiscoveryConsentSettings(
            enabled = !loginUiStateHolder.value.loading && !profileSavingState.value,
            load = remember(loginViewModel, appGraph, loginUiState) {
                DiscoveryPreferenceAction(loginUiState, appGraph, loginViewModel)
            },
            update = remember(loginViewModel, appGraph, loginUiState) {
                DiscoveryConsentUpdate(loginUiState, appGraph, loginViewModel)
            },
        )
    }
}

/**
 * Has the same target as navigateToConversations.
 */
internal fun navigateToConversationsList(
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
) {
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Conversations)
}

internal fun onLogout(
    loginViewModel: LoginViewModel,
    backgroundDelivery: RealtimeBackgroundDelivery?,
    nativePushRuntime: NativePushRuntime,
    realtimeClientState: MutableState<RealtimeClient?>,
    localeState: MutableState<SupportedLocale>,
    selfProfileState: MutableState<SelfProfile>,
    avatarUploadState: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    avatarSelectionState: MutableState<ProfileAvatarSelection?>,
    avatarBinariesState: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeysState: MutableState<Set<String>>,
    avatarFailedKeysState: MutableState<Set<String>>,
) {
    // Background delivery and push are stopped before the socket closes. The per-account state is
    // cleared afterwards so the next account never sees the previous profile, avatars, or loading
    // and failed avatar keys.
    loginViewModel.logout {
        backgroundDelivery?.stop()
        nativePushRuntime.suspendForLogout()
        realtimeClientState.value?.disconnect()
        // The new empty profile keeps the current locale, so the display language carries over
        // after logout.
        selfProfileState.value = emptySelfProfile(localeState.value)
        avatarUploadState.value = null
        avatarSelectionState.value = null
        avatarBinariesState.value = emptyMap()
        avatarLoadingKeysState.value = emptySet()
        avatarFailedKeysState.value = emptySet()
    }
}

/**
 * Both openingId and chatId must match. A late viewport from an earlier opening of the same chat
 * (same chatId, different openingId) is therefore dropped.
 */
internal fun onThreadViewport(
    threadViewModel: ThreadViewModel,
    threadViewportState: MutableState<ThreadViewport?>,
    conversationListViewModel: ConversationListViewModel,
    appVisible: MutableState<Boolean>,
    screenState: MutableState<AndroidAppScreen>,
    viewport: ThreadViewport,
) {
    val currentThread: ThreadUiState = threadViewModel.uiState.value
    // Ignore viewports reported for a thread that is no longer the open one.
    if (currentThread.openingId == viewport.openingId && currentThread.chatId == viewport.chatId) {
        // The viewport is stored before acknowledgement, so acknowledgeThreadViewport runs with
        // the state already updated.
        threadViewportState.value = viewport
        acknowledgeThreadViewport(threadViewModel, conversationListViewModel, appVisible, screenState, viewport)
    }
}

internal fun onRefreshConversations(
    conversationListViewModel: ConversationListViewModel,
    screenState: MutableState<AndroidAppScreen>,
    screenChangeState: MutableState<Long>,
    selectedConversationState: MutableState<ConversationListItem?>,
) {
    // Navigation and clearing the selection happen first, so the list shows without a selected
    // item while refresh loads.
    navigateTo(screenState, screenChangeState, AndroidAppScreen.Conversations)
    selectedConversationState.value = null
    conversationListViewModel.refresh()
}

/**
 * label is never read, hence the suppression. Any failure, such as having no app that can handle
 * the URI, is swallowed silently; openPasswordRecovery reports the same kind of failure instead.
 */
@Suppress("UNUSED_PARAMETER")
internal fun BoxScope.openUrl(context: Context, label: String, url: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        )
    }
}

/**
 * Any exception while building the URL yields an empty string rather than being thrown.
 */
internal fun BoxScope.attachmentMediaUrl(graph: AndroidAppGraph, mediaId: String, conversationId: String): String =
    runCatching {
        graph.mediaRepository.messageAttachmentBinaryUrl(mediaId, conversationId).toString()
    }.getOrDefault("")

/**
 * Unlike onLogout, passes no callback, so none of the caller's realtime, push or avatar state is
 * cleared here.
 */
internal fun logoutFromLogin(model: LoginViewModel) {
    model.logout()
}

/**
 * Switches the auth form to registration.
 */
internal fun selectRegisterMode(model: LoginViewModel) {
    model.setMode(AuthMode.Register)
}

/**
 * Switches the auth form back to login.
 */
internal fun selectLoginMode(model: LoginViewModel) {
    model.setMode(AuthMode.Login)
}

/**
 * Has the same effect as selectRegisterMode.
 */
internal fun selectRegisterModeAlt(model: LoginViewModel) {
    model.setMode(AuthMode.Register)
}

/**
 * Opens the recovery URL from the graph in a browser.
 */
internal fun BoxScope.openPasswordRecovery(
    context: Context,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(graph.passwordRecoveryUrl())),
        )
    }.onFailure {
        // On failure, a localized message is shown in the snackbar from a coroutine in the given
        // scope.
        scope.launch { showPushOpenError(snackbarHost, context.getString(R.string.login_browser_unavailable)) }
    }
}

/**
 * Maps each push chat type one-to-one. Because the when has no else branch, adding a
 * NativePushChatType value stops this from compiling until that value is mapped.
 */
internal fun NativePushChatType.toThreadConversationKind(): ThreadConversationKind = when (this) {
    NativePushChatType.Direct -> ThreadConversationKind.Direct
    NativePushChatType.Channel -> ThreadConversationKind.Channel
    NativePushChatType.Group -> ThreadConversationKind.Group
    NativePushChatType.Secret -> ThreadConversationKind.Secret
}

/**
 * Builds a profile with blank text fields, the given locale and the default theme. onLogout uses
 * it to reset the profile while keeping the locale.
 */
internal fun emptySelfProfile(locale: SupportedLocale): SelfProfile = SelfProfile(
    displayName = "",
    nickname = "",
    username = "",
    statusText = "",
    avatarUrl = "",
    locale = locale,
    theme = ThemePreference.default,
)
