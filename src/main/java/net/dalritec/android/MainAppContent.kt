/*
 * Renders the app shell from state that the caller owns and passes in as `State` and
 * `MutableState` holders, along with the view models and the app graph. Each branch reads `.value`
 * from those holders, so Compose redraws when any of them changes. Every user action goes to a
 * top-level helper or a view model method, and the same holders are passed along so the helper can
 * write results, errors and the next destination back into them. The signed-in screens win
 * whenever `showScreen` is true; otherwise the sign-out error view is checked before the loading
 * indicator, then registration confirmation, registration and login.
 */
package net.dalritec.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.selfProfileAvatarKey
import net.dalritec.android.core.ui.AndroidThemeMode
import net.dalritec.android.core.ui.ThemePreference
import net.dalritec.android.feature.auth.AuthErrorText
import net.dalritec.android.feature.auth.AuthMode
import net.dalritec.android.feature.auth.LoginScreen
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.auth.RegisterScreen
import net.dalritec.android.feature.auth.RegistrationConfirmScreen
import net.dalritec.android.feature.auth.RegistrationConfirmationState
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.contacts.ContactsScreen
import net.dalritec.android.feature.conversations.ConversationKind
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListScreen
import net.dalritec.android.feature.conversations.ConversationListUiState
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.conversations.CreateConversationMode
import net.dalritec.android.feature.conversations.CreateConversationScreen
import net.dalritec.android.feature.conversations.ManageConversationScreen
import net.dalritec.android.feature.conversations.ManageGroupConversation
import net.dalritec.android.feature.conversations.avatarCacheKey
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.discovery.DiscoveryScreen
import net.dalritec.android.feature.notifications.BackgroundNotificationState
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.NotificationPermissionUiState
import net.dalritec.android.feature.notifications.RealtimeBackgroundDelivery
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.profile.ProfileSettingsScreen
import net.dalritec.android.feature.profile.SelfProfile
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadScreen
import net.dalritec.android.feature.thread.ThreadUiState
import net.dalritec.android.feature.thread.ThreadViewModel
import net.dalritec.android.feature.thread.ThreadViewport

// Picks what the app shell draws: the screen for the current destination (conversations,
// contacts, discovery, create, manage, settings, thread), the sign-out error view, the
// sign-in screens, or a loading indicator.
@Composable
internal fun mainAppContent(
    showScreen: Boolean,
    conversationViewModel: ConversationListViewModel,
    conversationUiState: State<ConversationListUiState>,
    threadViewModel: ThreadViewModel,
    screenState: MutableState<AndroidAppScreen>,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    createErrorState: MutableState<String?>,
    manageMemberInputState: MutableState<String>,
    manageFeedbackState: MutableState<String?>,
    loginViewModel: LoginViewModel,
    conversationsListState: LazyListState,
    connectionBanner: @Composable () -> Unit,
    appContext: Context,
    accountScope: AccountCacheScope?,
    sessionState: State<LoginUiState>,
    createBusyState: MutableState<Boolean>,
    loginUiState: LoginUiState,
    settingsScope: CoroutineScope,
    themePreference: ThemePreference,
    themeState: MutableState<AndroidThemeMode>,
    avatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    notificationController: NotificationPermissionController,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    realtimeDelivery: RealtimeBackgroundDelivery?,
    pushRuntime: NativePushRuntime,
    activityResumedState: MutableState<Boolean>,
    backgroundOwnsRealtime: Boolean,
    boxScope: BoxScope,
    registrationConfirmation: RegistrationConfirmationState?,
    avatarsState: MutableState<Map<String, AvatarBinary>>,
    selectedItemState: MutableState<ConversationListItem?>,
    navigationGenerationState: MutableState<Long>,
    contactsJobState: MutableState<Job?>,
    contactsLoadingState: MutableState<Boolean>,
    contactsErrorState: MutableState<String?>,
    contactsState: MutableState<List<ContactEntry>>,
    avatarLoadingKeysState: MutableState<Set<String>>,
    avatarFailedKeysState: MutableState<Set<String>>,
    threadUiState: State<ThreadUiState>,
    discoveryResultsState: MutableState<List<DiscoveryEntry>>,
    discoveryErrorState: MutableState<String?>,
    discoveryQueryState: MutableState<String>,
    discoveryLoadingState: MutableState<Boolean>,
    discoveryHasSearchedState: MutableState<Boolean>,
    discoveryNextCursorState: MutableState<String?>,
    discoveryJobState: MutableState<Job?>,
    sessionGenerationState: State<Long>,
    selfProfileState: MutableState<SelfProfile>,
    localeState: MutableState<SupportedLocale>,
    profileSavingState: MutableState<Boolean>,
    avatarSelectionState: MutableState<ProfileAvatarSelection?>,
    cacheClearingState: MutableState<Boolean>,
    cacheMessageState: MutableState<String?>,
    notificationPermissionState: MutableState<NotificationPermissionUiState>,
    backgroundNotificationState: State<BackgroundNotificationState?>,
    notificationStatusState: State<Int?>,
    avatarPickerScopeState: MutableState<AccountCacheScope?>,
    pendingAvatarState: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    realtimeClientState: MutableState<RealtimeClient?>,
    threadViewportState: MutableState<ThreadViewport?>,
    snackbarHostState: SnackbarHostState,
) {
    // `showScreen` gates all the destination screens. When it is false, the session checks below
    // take over. If the session is authenticated at that moment, only the loading indicator is
    // drawn.
    if (showScreen) {
        // `screenState.value` is read here, so any helper that assigns `screenState` makes this
        // block recompose and switch screens. Helpers that navigate are also handed
        // `navigationGenerationState` alongside `screenState`.
        when (screenState.value) {
            // The avatar-load callback gets only a cache key. It scans the current conversation
            // list for the first item whose `avatarCacheKey()` equals that key. If the list has
            // changed and no item matches, `firstOrNull` yields null and nothing is loaded.
            // `threadUiState.value.chatId` is read here too, so this screen also recomposes when
            // the open thread changes.
            AndroidAppScreen.Conversations ->
                ConversationListScreen(
                    conversationUiState.value,
                    avatarsState.value,
                    conversationViewModel::refresh,
                    { item ->
                        openConversationById(conversationUiState, threadViewModel, selectedItemState, screenState, navigationGenerationState, item.id)
                    },
                    {
                        // `openContacts` receives the contacts job, loading, error and list
                        // holders together with the navigation holders. Switching to the contacts
                        // screen and starting its load is therefore one call. The fallback list
                        // near the end calls `navigateToContacts` instead, which gets only
                        // `screenState` and `navigationGenerationState`.
                        openContacts(screenState, navigationGenerationState, scope, graph, contactsJobState, contactsLoadingState, contactsErrorState, contactsState)
                    },
                    { openSettings(screenState, navigationGenerationState) },
                    { openCreate(createErrorState, screenState, navigationGenerationState) },
                    { item ->
                        openManage(selectedItemState, manageMemberInputState, manageFeedbackState, screenState, navigationGenerationState, item)
                    },
                    { key -> conversationUiState.value.conversations.firstOrNull { it.avatarCacheKey() == key }?.let { loadConversationItemAvatar(graph, loginViewModel, scope, avatarsState, avatarLoadingKeysState, avatarFailedKeysState, it) } },
                    { openDiscovery(screenState, navigationGenerationState) },
                    Modifier,
                    conversationsListState,
                    threadUiState.value.chatId,
                    connectionBanner,
                )
            // `item` can still be null here: nothing is selected and no listed conversation has
            // the thread's `chatId`.
            AndroidAppScreen.Thread -> {
                // Fall back to the listed conversation matching the open thread.
                val item = selectedItemState.value
                    ?: conversationUiState.value.conversations.firstOrNull { it.id == threadUiState.value.chatId }
                // `conversationAvatar` is null when `item` is null, or when its cache key has no
                // entry in `avatarsState` yet. A conversation whose avatar has not finished
                // loading therefore shows without one, and the screen recomposes once the map
                // gains the key.
                val conversationAvatar = item?.let { it.avatarCacheKey() }?.let { avatarsState.value[it] }
                // Message actions go straight to `threadViewModel` method references. The
                // refresh-conversations callback goes through `onRefreshConversations`, which also
                // gets the navigation and selection holders. Attachment opening and URL resolution
                // run as `BoxScope` extensions with `appContext` and `graph`. Viewport changes
                // reach `onThreadViewport` together with `activityResumedState` and `screenState`,
                // so that handler sees whether the activity is resumed and which screen is
                // current.
                ThreadScreen(
                    threadUiState.value,
                    { onRefreshConversations(conversationViewModel, screenState, navigationGenerationState, selectedItemState) },
                    threadViewModel::refresh,
                    threadViewModel::loadOlder,
                    threadViewModel::updateComposerText,
                    threadViewModel::send,
                    onSelectMessage = threadViewModel::selectMessage,
                    onClearSelection = threadViewModel::clearSelection,
                    onReplyMessage = threadViewModel::startReply,
                    onForwardMessage = threadViewModel::startForward,
                    onEditMessage = threadViewModel::startEdit,
                    onDeleteMessage = threadViewModel::delete,
                    onCancelDraft = threadViewModel::cancelDraft,
                    onAddAttachment = threadViewModel::addAttachment,
                    onRemoveAttachment = threadViewModel::removeAttachment,
                    onRejectAttachment = threadViewModel::rejectAttachment,
                    onLoadAttachmentBinary = threadViewModel::loadAttachmentBinary,
                    onRetryAttachment = threadViewModel::retryAttachment,
                    onLoadAttachmentPreview = threadViewModel::loadAttachmentPreview,
                    onOpenAttachment = { label, text -> boxScope.openUrl(appContext, label, text) },
                    resolveAttachmentUrl = { mediaId, conversationId ->
                        boxScope.attachmentMediaUrl(graph, mediaId, conversationId)
                    },
                    onViewportChanged = { viewport ->
                        onThreadViewport(threadViewModel, threadViewportState, conversationViewModel, activityResumedState, screenState, viewport)
                    },
                    conversationAvatar = conversationAvatar,
                    banner = connectionBanner,
                )
            }
            // Every profile edit handler below gets the same set: `graph`, `settingsScope`,
            // `loginUiState`, `loginViewModel`, `profileSavingState`, `selfProfileState` and
            // `localeState`. Each can therefore mark a save in progress and write the saved
            // profile and locale back. The theme handler additionally gets `appContext` and
            // `themeState`. `loginUiState` is a plain value, so each lambda captures the value
            // from the current composition.
            AndroidAppScreen.Settings -> {
                val backgroundState = backgroundNotificationState.value
                // The background delivery state, when present, overrides the standalone status.
                // For example, if `backgroundNotificationState` is null,
                // `notificationStatusState.value` is used, and if both are null the merged
                // permission state below carries a null status. The action resource comes only
                // from the background state.
                val backgroundStatus = if (backgroundState != null) backgroundState.status else notificationStatusState.value
                // The profile shown takes its locale from localeState, the app's current
                // locale.
                ProfileSettingsScreen(
                    selfProfileState.value.copy(locale = localeState.value),
                    sessionState.value.loading || profileSavingState.value,
                    { name ->
                        onDisplayNameChange(graph, settingsScope, loginUiState, loginViewModel, profileSavingState, selfProfileState, localeState, name)
                    },
                    { nickname ->
                        onNicknameChange(graph, settingsScope, loginUiState, loginViewModel, profileSavingState, selfProfileState, localeState, nickname)
                    },
                    { locale ->
                        onLocaleChange(graph, settingsScope, loginUiState, loginViewModel, profileSavingState, selfProfileState, localeState, locale)
                    },
                    themeState.value,
                    themePreference,
                    { mode ->
                        onThemeModeChange(appContext, themeState, graph, settingsScope, loginUiState, loginViewModel, profileSavingState, selfProfileState, localeState, mode)
                    },
                    avatarSelectionState.value,
                    avatarsState.value[selfProfileAvatarKey()],
                    avatarLoadingKeysState.value.contains(selfProfileAvatarKey()),
                    { onAvatarPickRequest(avatarLauncher, loginUiState, loginViewModel, graph, avatarPickerScopeState) },
                    {
                        // `applyAvatarSelection` reads `pendingAvatarState`, which pairs the
                        // upload input with the `AccountCacheScope` it was picked under.
                        // `onAvatarPickRequest` above records that scope in
                        // `avatarPickerScopeState`. The call also gets the avatar map, the
                        // failed-key set and the profile and locale holders, so a finished upload
                        // can update the shown avatar and profile. `removeAvatarSelection` only
                        // touches the pending and selection holders.
                        applyAvatarSelection(loginUiState, settingsScope, pendingAvatarState, loginViewModel, graph, profileSavingState, avatarSelectionState, avatarsState, avatarFailedKeysState, selfProfileState, localeState)
                    },
                    { removeAvatarSelection(pendingAvatarState, avatarSelectionState) },
                    { loadSelfProfileAvatar(graph, loginViewModel, scope, avatarsState, avatarLoadingKeysState, avatarFailedKeysState) },
                    cacheClearingState.value,
                    cacheMessageState.value,
                    {
                        // Besides the clearing flag and message holders, `clearLocalMediaCache`
                        // receives `threadViewModel` and all three avatar holders (map, loading
                        // keys, failed keys). In-memory avatar state is therefore handed over
                        // together with the on-disk cache.
                        clearLocalMediaCache(settingsScope, cacheClearingState, cacheMessageState, graph, threadViewModel, appContext, avatarsState, avatarLoadingKeysState, avatarFailedKeysState)
                    },
                    notificationPermissionState.value.copy(
                        backgroundStatusResource = backgroundStatus,
                        backgroundActionResource = backgroundNotificationState.value?.action,
                    ),
                    { requestNotificationPermissionFromSetup(notificationController, graph, notificationLauncher, notificationPermissionState) },
                    { navigateBackToConversations(conversationViewModel, screenState, discoveryJobState, discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryLoadingState, discoveryHasSearchedState, discoveryErrorState, selectedItemState, navigationGenerationState) },
                    {
                        // Sign-out receives the realtime client, profile and avatar states
                        // besides the view model. These are the per-account values the screens
                        // above read.
                        onLogout(loginViewModel, realtimeDelivery, pushRuntime, realtimeClientState, localeState, selfProfileState, pendingAvatarState, avatarSelectionState, avatarsState, avatarLoadingKeysState, avatarFailedKeysState)
                    },
                    Modifier,
                    { DiscoveryConsentSettingsContent(loginViewModel, graph, sessionState, profileSavingState) },
                    {
                        // `updateRealtimeConnection` receives `backgroundOwnsRealtime` and
                        // `activityResumedState` as well as the session and the client holder.
                        // Whether the foreground opens a connection can therefore depend on
                        // background delivery and on the activity being resumed.
                        updateRealtimeConnection(realtimeDelivery, backgroundOwnsRealtime, sessionState, activityResumedState, loginViewModel, graph, realtimeClientState)
                    },
                )
            }
            // Contacts and discovery call openDirectChat with the same arguments,
            // including both error states. A failure can therefore surface on whichever of the two
            // screens is open.
            AndroidAppScreen.Contacts ->
                ContactsScreen(
                    contactsState.value,
                    contactsLoadingState.value,
                    contactsErrorState.value,
                    avatarsState.value,
                    { loadContacts(scope, graph, contactsJobState, contactsLoadingState, contactsErrorState, contactsState) },
                    { userId ->
                        addContact(loginViewModel, graph, scope, contactsJobState, contactsLoadingState, appContext, contactsState, contactsErrorState, userId)
                    },
                    { userId ->
                        removeContact(loginViewModel, graph, scope, contactsJobState, contactsLoadingState, appContext, contactsState, contactsErrorState, userId)
                    },
                    { userId ->
                        openDirectChat(loginViewModel, accountScope, conversationViewModel, scope, graph, screenState, contactsState, discoveryResultsState, navigationGenerationState, threadViewModel, selectedItemState, appContext, contactsErrorState, discoveryErrorState, userId)
                    },
                    { contact -> loadContactAvatar(graph, loginViewModel, scope, avatarsState, avatarLoadingKeysState, avatarFailedKeysState, contact) },
                    { navigateBackToConversations(conversationViewModel, screenState, discoveryJobState, discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryLoadingState, discoveryHasSearchedState, discoveryErrorState, selectedItemState, navigationGenerationState) },
                )
            // Discovery keeps its whole search state in separate holders: query, results, loading,
            // error, has-searched flag, next cursor and the running job. Each helper below
            // receives the subset it needs.
            AndroidAppScreen.Discovery -> {
                // Copying the cursor into a local `val` lets `?.let` capture a non-null `cursor`
                // in the load-more lambda. A new cursor triggers recomposition and a new lambda
                // built with the new value.
                val nextCursor = discoveryNextCursorState.value
                // The query-change handler is handed the cursor, results, has-searched and error
                // holders along with the query holder. Typing can therefore reset the paging and
                // result state, not only store the text.
                DiscoveryScreen(
                    discoveryQueryState.value,
                    discoveryResultsState.value,
                    discoveryLoadingState.value,
                    discoveryErrorState.value,
                    avatarsState.value,
                    { query ->
                        onDiscoveryQueryChanged(discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryHasSearchedState, discoveryErrorState, query)
                    },
                    {
                        // The keyword search, the name search and the next page all run
                        // through discoveryJobState. A new request can then be tracked against the
                        // one already in flight.
                        searchDiscovery(scope, discoveryQueryState, sessionState, loginViewModel, graph, discoveryJobState, discoveryLoadingState, discoveryHasSearchedState, discoveryResultsState, discoveryNextCursorState, discoveryErrorState, screenState, appContext)
                    },
                    { userId ->
                        openDirectChat(loginViewModel, accountScope, conversationViewModel, scope, graph, screenState, contactsState, discoveryResultsState, navigationGenerationState, threadViewModel, selectedItemState, appContext, contactsErrorState, discoveryErrorState, userId)
                    },
                    { groupId -> joinDiscoveredGroup(scope, appContext, conversationViewModel, graph, discoveryErrorState, groupId) },
                    { channelId -> subscribeDiscoveredChannel(scope, appContext, conversationViewModel, graph, discoveryErrorState, channelId) },
                    { entry -> loadDiscoveryAvatar(graph, loginViewModel, scope, avatarsState, avatarLoadingKeysState, avatarFailedKeysState, entry) },
                    {
                        // `closeDiscovery` gets all seven discovery holders plus the navigation
                        // holders. Unlike `navigateBackToConversations`, it is not handed
                        // `conversationViewModel` or `selectedItemState`.
                        closeDiscovery(discoveryJobState, discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryLoadingState, discoveryHasSearchedState, discoveryErrorState, screenState, navigationGenerationState)
                    },
                    Modifier,
                    discoveryHasSearchedState.value,
                    {
                        // `searchDiscovery` and `searchDiscoveryByName` receive the same holders,
                        // but in different parameter orders; for example, `discoveryQueryState` is
                        // the second argument of one and a later argument of the other. Match each
                        // helper's own signature when adding or moving an argument.
                        searchDiscoveryByName(scope, discoveryJobState, sessionState, loginViewModel, graph, discoveryQueryState, discoveryErrorState, discoveryResultsState, discoveryHasSearchedState, discoveryLoadingState, discoveryNextCursorState, screenState, appContext)
                    },
                    // Loading more is only offered while there is a next page.
                    nextCursor?.let { cursor ->
                        {
                            // `loadMoreDiscoveryNames` takes the captured cursor first, then the
                            // same holders as the name search. Results, cursor and loading flags
                            // are all updated by that helper.
                            loadMoreDiscoveryNames(cursor, scope, discoveryJobState, sessionState, loginViewModel, graph, discoveryQueryState, discoveryErrorState, discoveryResultsState, discoveryHasSearchedState, discoveryLoadingState, discoveryNextCursorState, screenState, appContext)
                        }
                    },
                )
            }
            // The create screen is drawn only while `accountScope` is non-null and `isCurrent()`
            // returns true. Otherwise this branch draws nothing. Inside the check, Kotlin
            // smart-casts `accountScope` to non-null, so every create helper receives it directly.
            AndroidAppScreen.Create -> {
                if (accountScope != null && accountScope.isCurrent()) {
                    // The four create callbacks share one argument list: scope, graph, busy and
                    // error holders, navigation holders, `conversationViewModel` and `appContext`.
                    // Only the trailing inputs differ: a user id, a handle, or name, description
                    // and members. The contacts loader lambda calls `listContacts` with the same
                    // `accountScope`.
                    CreateConversationScreen(
                        CreateConversationMode.Group,
                        createBusyState.value,
                        createErrorState.value,
                        { navigateBackToConversations(conversationViewModel, screenState, discoveryJobState, discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryLoadingState, discoveryHasSearchedState, discoveryErrorState, selectedItemState, navigationGenerationState) },
                        { userId ->
                            createDirectConversation(accountScope, graph, scope, createBusyState, screenState, createErrorState, conversationViewModel, appContext, navigationGenerationState, userId)
                        },
                        { handle ->
                            createSecretConversation(accountScope, graph, scope, createBusyState, screenState, createErrorState, conversationViewModel, appContext, navigationGenerationState, handle)
                        },
                        { name, description, members ->
                            createGroup(accountScope, graph, scope, createBusyState, screenState, createErrorState, conversationViewModel, appContext, navigationGenerationState, name, description, members)
                        },
                        { name, description, members ->
                            createChannel(accountScope, graph, scope, createBusyState, screenState, createErrorState, conversationViewModel, appContext, navigationGenerationState, name, description, members)
                        },
                        accountScope.ownerId,
                        sessionGenerationState.value,
                        sessionState.value.realtimeIdentity?.sessionId,
                        { graph.contactsRepository.listContacts(accountScope) },
                    )
                }
            }
            // Manage has three outcomes. With no selected item, a plain conversation list is
            // drawn. With an item but no current account scope, nothing is drawn. Otherwise the
            // manage UI for that item is shown.
            AndroidAppScreen.Manage -> {
                val item = selectedItemState.value
                if (item != null) {
                    if (accountScope != null && accountScope.isCurrent()) {
                        // `key(accountScope, item.id)` makes Compose drop any state remembered
                        // inside and start fresh when the account or the selected conversation
                        // changes. Remembered input from one conversation therefore never appears
                        // on another.
                        key(accountScope, item.id) {
                            // Group conversations use `ManageGroupConversation`, which is handed
                            // the repositories and the account scope directly. Every other kind
                            // uses `ManageConversationScreen`, which works through the shell's
                            // feedback and input holders and the helper functions below.
                            if (item.kind == ConversationKind.Group) {
                                ManageGroupConversation(
                                    item,
                                    accountScope,
                                    graph.conversationRepository,
                                    graph.contactsRepository,
                                    graph.profileRepository,
                                    conversationViewModel::refresh,
                                    { closeManage(selectedItemState, screenState, navigationGenerationState) },
                                )
                            } else {
                                // The member input lives only in manageMemberInputState until an
                                // add or remove callback sends it; manageFeedbackState holds the
                                // feedback.
                                ManageConversationScreen(
                                    item,
                                    false,
                                    manageFeedbackState.value,
                                    manageMemberInputState.value,
                                    { manageMemberInputState.value = it },
                                    { userId ->
                                        addChannelSubscriber(graph, item, scope, conversationViewModel, appContext, manageFeedbackState, screenState, navigationGenerationState, selectedItemState, userId)
                                    },
                                    { userId ->
                                        removeChannelSubscriber(graph, item, scope, conversationViewModel, appContext, manageFeedbackState, screenState, navigationGenerationState, selectedItemState, userId)
                                    },
                                    {
                                        // `closeChannel` and `runConversationAction` take the same
                                        // arguments as the subscriber helpers. The `item` they act
                                        // on is the one captured in this composition.
                                        closeChannel(graph, item, scope, conversationViewModel, appContext, manageFeedbackState, screenState, navigationGenerationState, selectedItemState)
                                    },
                                    {
                                        runConversationAction(graph, item, scope, conversationViewModel, appContext, manageFeedbackState, screenState, navigationGenerationState, selectedItemState)
                                    },
                                    { navigateBackToConversations(conversationViewModel, screenState, discoveryJobState, discoveryQueryState, discoveryNextCursorState, discoveryResultsState, discoveryLoadingState, discoveryHasSearchedState, discoveryErrorState, selectedItemState, navigationGenerationState) },
                                    readParticipantLabel = { userId -> participantLabelFor(graph, accountScope, userId) },
                                )
                            }
                        }
                    }
                } else {
                    // In this fallback list, the open-item and manage callbacks are empty lambdas,
                    // so tapping them does nothing. Contacts and create use `navigateToContacts`
                    // and `navigateToCreate`. Those are handed only navigation holders, whereas
                    // `openContacts` and `openCreate` above also get the contacts holders and
                    // `createErrorState`. Modifier, list state, chat id and banner are left to the
                    // screen's defaults.
                    ConversationListScreen(
                        conversationUiState.value,
                        avatarsState.value,
                        conversationViewModel::refresh,
                        { },
                        { navigateToContacts(screenState, navigationGenerationState) },
                        { openSettings(screenState, navigationGenerationState) },
                        { navigateToCreate(screenState, navigationGenerationState) },
                        { },
                        { key -> conversationUiState.value.conversations.firstOrNull { it.avatarCacheKey() == key }?.let { loadConversationItemAvatar(graph, loginViewModel, scope, avatarsState, avatarLoadingKeysState, avatarFailedKeysState, it) } },
                        { openDiscovery(screenState, navigationGenerationState) },
                    )
                }
            }
        }
    } else if (sessionState.value.signingOut && sessionState.value.error != null) {
        // This branch must come before the loading check below: a sign-out that ended with an
        // error would otherwise match `signingOut` there and show only a spinner.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AuthErrorText(sessionState.value.error)
                // The retry button appears only when `logoutCleanupRetry` is non-null. It calls
                // `logout()` again rather than a separate cleanup method. Its label comes from the
                // `discovery_consent_retry` string resource.
                if (sessionState.value.logoutCleanupRetry != null) {
                    Button(onClick = { loginViewModel.logout() }) {
                        Text(stringResource(R.string.discovery_consent_retry))
                    }
                }
            }
        }
    } else if (sessionState.value.restoringSession || sessionState.value.signingOut || sessionState.value.isAuthenticated) {
        // The spinner covers three cases: a session being restored, a sign-out still running
        // without an error, and an authenticated session while `showScreen` is false.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (registrationConfirmation != null) {
        // Confirmation takes priority over the auth `mode`. While `registrationConfirmation` is
        // non-null, this screen shows even if `mode` is `Login`. Its back action sets the mode to
        // `Register`.
        RegistrationConfirmScreen(
            registrationConfirmation,
            sessionState.value,
            loginViewModel::confirmRegistration,
            { loginViewModel.resendRegistrationCode() },
            { loginViewModel.setMode(AuthMode.Register) },
        )
    } else if (sessionState.value.mode == AuthMode.Register) {
        // Register and login switch between each other only through `loginViewModel.setMode`. The
        // branch chosen follows `sessionState.value.mode` on the next recomposition.
        RegisterScreen(sessionState.value, loginViewModel::startRegistration, { loginViewModel.setMode(AuthMode.Login) })
    } else {
        LoginScreen(sessionState.value, loginViewModel::login, { loginViewModel.setMode(AuthMode.Register) }) {
            // Password recovery runs as a `BoxScope` extension with `graph`, `scope` and
            // `snackbarHostState`, so its outcome can be reported through the shell's snackbar
            // host.
            boxScope.openPasswordRecovery(appContext, graph, scope, snackbarHostState)
        }
    }
}
