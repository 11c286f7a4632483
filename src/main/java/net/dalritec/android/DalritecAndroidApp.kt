/*
 * Hosts the whole signed-in and signed-out app as one composable that owns the app graph, the
 * login, conversation and thread view models, and every piece of screen state, and hands all of
 * them down to mainAppContent. The session effect keyed on login identity, session generation and
 * sign-out drives everything else. It tears down the previous realtime socket, prepares an account
 * cache scope, resets per-account state when the login really changed, then either follows
 * background delivery's events or creates its own realtime client, and loads the profile. Later
 * effects connect the client while the activity is resumed, refresh lists on resume, acknowledge
 * visible thread rows, and turn native push open tickets into navigation. Every suspending step
 * checks afterwards that the session generation and login it started with are still current, so
 * stale work is dropped.
 */
package net.dalritec.android

import android.Manifest
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.session.readAccessTokenClaims
import net.dalritec.android.core.ui.DalritecTheme
import net.dalritec.android.core.ui.WithAppLocale
import net.dalritec.android.core.ui.readThemeMode
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.notifications.BackgroundNotificationState
import net.dalritec.android.feature.notifications.ForegroundNotificationBanner
import net.dalritec.android.feature.notifications.NativePushApplication
import net.dalritec.android.feature.notifications.NotificationNavigationTarget
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.isNativePushKey
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadMessageLifecycle
import net.dalritec.android.feature.thread.ThreadRealtimeEvent
import net.dalritec.android.feature.thread.ThreadViewModel
import net.dalritec.android.feature.thread.ThreadViewport

// Top-level app composable: wires the app graph, view models, remembered UI state,
// and the effects that drive login, realtime delivery and navigation.
@Composable
internal fun DalritecAndroidApp(
    nativeOpens: StateFlow<String?>? = null,
    onNativeOpenHandled: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // The graph comes from a ViewModel, so it outlives configuration changes while the remembered
    // state below is rebuilt.
    val appGraph = viewModel<AndroidAppGraphViewModel>(factory = AndroidAppGraphViewModel.Factory).graph
    val nativePush = appGraph.nativePush
    val nativePushStatus = nativePush.status.collectAsState()
    // Null when the application class is not a NativePushApplication; the code then falls back to
    // its own realtime client and to nativePush for resolving opens.
    val backgroundDelivery = (context.applicationContext as? NativePushApplication)?.backgroundDelivery
    // Without background delivery a remembered flow that always holds null stands in, so
    // backgroundState stays null and backgroundOwnsRealtime stays false.
    val backgroundStateHolder = (backgroundDelivery?.state
        ?: remember { MutableStateFlow<BackgroundNotificationState?>(null) }).collectAsState()
    val backgroundState by backgroundStateHolder
    val backgroundOwnsRealtime = backgroundState?.ownsRealtime == true
    val historyChange by nativePush.historyChanges.collectAsState()
    // With no nativeOpens flow, nativeOpen is always null and the open-ticket effect returns at
    // once.
    val nativeOpen by (nativeOpens ?: remember { MutableStateFlow<String?>(null) }).collectAsState()
    val pushSnackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current lifecycle state so the first composition already knows whether the
    // activity is resumed before any event arrives.
    val activityResumedState = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var activityResumed by activityResumedState
    DisposableEffect(lifecycle) {
        // Every event recomputes the flag from currentState instead of interpreting the event
        // type.
        val observer = LifecycleEventObserver { _, _ ->
            activityResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The lambda re-checks POST_NOTIFICATIONS on each call, so currentState() reflects grants made
    // outside the app.
    val notificationPermissionController = remember(context) {
        NotificationPermissionController {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
    val loginViewModel = viewModel<LoginViewModel>(factory = appGraph.loginViewModelFactory)
    val conversationViewModel = viewModel<ConversationListViewModel>(factory = appGraph.conversationListViewModelFactory)
    val threadViewModel = viewModel<ThreadViewModel>(factory = appGraph.threadViewModelFactory)
    val uiState by loginViewModel.uiState.collectAsState()
    val conversationUiState by conversationViewModel.uiState.collectAsState()
    val threadUiState by threadViewModel.uiState.collectAsState()
    val foregroundNotifications by appGraph.notificationRepository.foregroundNotifications.collectAsState()
    // Saved across recreation; together with conversationListOwner it lets the list keep its
    // position for the same account and jump to the top only for a different one.
    val conversationScroll = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    var conversationListOwner by rememberSaveable { mutableStateOf<String?>(null) }
    // Both scopes are bound to this composition; uiScope carries picker and banner work, workScope
    // carries socket callbacks, contact loads and snackbars.
    val uiScope = rememberCoroutineScope()
    val workScope = rememberCoroutineScope()
    val screenState = rememberSaveable { mutableStateOf(AndroidAppScreen.Conversations) }
    var screen by screenState
    // A counter bumped once per native open attempt; comparing it later tells whether a newer
    // navigation has started since.
    val pendingThreadNavigationState = remember { mutableStateOf(0L) }
    var pendingThreadNavigation by pendingThreadNavigationState
    // The login the screens are rendered for; set only after the session effect has prepared it,
    // and content is shown only while uiState still matches it.
    val contentLoginState = remember { mutableStateOf<LoginUiState?>(null) }
    var contentLogin by contentLoginState
    val selectedConversationState = remember { mutableStateOf<ConversationListItem?>(null) }
    var selectedConversation by selectedConversationState
    // Starts as Ru and is replaced by the profile's locale once the profile loads.
    val localeState = remember { mutableStateOf(SupportedLocale.Ru) }
    var locale by localeState
    val themeModeState = remember(context) { mutableStateOf(context.readThemeMode()) }
    var themeMode by themeModeState
    // The stored mode is resolved against the system dark setting on every composition, so a
    // system switch changes themePreference.
    val themePreference = themeMode.resolve(isSystemInDarkTheme())
    // Only a MainActivity host gets its window theme updated; other contexts are skipped.
    LaunchedEffect(context, themePreference) {
        (context as? MainActivity)?.applyWindowTheme(themePreference)
    }
    val profileSavingState = remember { mutableStateOf(false) }
    var profileSaving by profileSavingState
    val mediaCacheBusyState = remember { mutableStateOf(false) }
    val mediaCacheFeedbackState = remember { mutableStateOf<String?>(null) }
    var mediaCacheFeedback by mediaCacheFeedbackState
    val avatarPickerScopeState = remember { mutableStateOf<AccountCacheScope?>(null) }
    var avatarPickerScope by avatarPickerScopeState
    val avatarUploadInputState = remember { mutableStateOf<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>(null) }
    var avatarUploadInput by avatarUploadInputState
    val avatarSelectionState = remember { mutableStateOf<ProfileAvatarSelection?>(null) }
    var avatarSelection by avatarSelectionState
    val avatarImagesState = remember { mutableStateOf<Map<String, AvatarBinary>>(emptyMap()) }
    var avatarImages by avatarImagesState
    val avatarLoadingKeysState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var avatarLoadingKeys by avatarLoadingKeysState
    val avatarFailedKeysState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var avatarFailedKeys by avatarFailedKeysState
    val contactsState = remember { mutableStateOf<List<ContactEntry>>(emptyList()) }
    var contacts by contactsState
    val contactsLoadingState = remember { mutableStateOf(false) }
    var contactsLoading by contactsLoadingState
    val contactsFeedbackState = remember { mutableStateOf<String?>(null) }
    var contactsFeedback by contactsFeedbackState
    val contactsLoadState = remember { mutableStateOf<Job?>(null) }
    var contactsLoad by contactsLoadState
    val discoveryQueryState = remember { mutableStateOf("") }
    val discoveryCursorState = remember { mutableStateOf<String?>(null) }
    val discoveryResultsState = remember { mutableStateOf<List<DiscoveryEntry>>(emptyList()) }
    val discoveryLoadingState = remember { mutableStateOf(false) }
    val discoveryHasSearchedState = remember { mutableStateOf(false) }
    val discoveryFeedbackState = remember { mutableStateOf<String?>(null) }
    val activeDiscoverySearchState = remember { mutableStateOf<Job?>(null) }
    val conversationSessionGeneration by appGraph.sessionGenerations.collectAsState()
    // Any change of identity or token, sign-out flag or session generation recreates this state as
    // null, which in turn resets the four session-scoped states keyed on it.
    var preparedConversationSession by remember(
        uiState.realtimeIdentity ?: uiState.accessToken,
        uiState.signingOut,
        conversationSessionGeneration,
    ) { mutableStateOf<AccountCacheScope?>(null) }
    val conversationSession = preparedConversationSession
    // Session-scoped state, reset whenever the prepared conversation session changes.
    val conversationSessionNoticeState = remember(conversationSession) { mutableStateOf<String?>(null) }
    val conversationSessionBusyState = remember(conversationSession) { mutableStateOf(false) }
    val conversationSessionErrorState = remember(conversationSession) { mutableStateOf<String?>(null) }
    val conversationSessionDraftState = remember(conversationSession) { mutableStateOf("") }
    val realtimeClientState = remember { mutableStateOf<RealtimeClient?>(null) }
    var realtimeClient by realtimeClientState
    val visibleThreadRowsState = remember { mutableStateOf<ThreadViewport?>(null) }
    var visibleThreadRows by visibleThreadRowsState
    val nativeForegroundCandidatesState = remember { mutableStateOf<Map<String, NativeForegroundCandidate>>(emptyMap()) }
    var nativeForegroundCandidates by nativeForegroundCandidatesState
    // Read once here; refreshed when Settings is shown and when the permission request returns.
    val notificationPermissionStateHolder = remember { mutableStateOf(notificationPermissionController.currentState()) }
    var notificationPermissionState by notificationPermissionStateHolder
    val profileState = remember { mutableStateOf(emptySelfProfile(locale)) }
    var profile by profileState
    // The granted flag goes to the controller, then the state to the repository and delivery.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onNotificationPermissionResult(
            notificationPermissionController, appGraph, nativePush, backgroundDelivery,
            notificationPermissionStateHolder, granted,
        )
    }
    // Runs once per loginViewModel instance, not on every recomposition.
    LaunchedEffect(loginViewModel) {
        loginViewModel.restoreSession()
    }
    LaunchedEffect(
        uiState.realtimeIdentity ?: uiState.accessToken,
        conversationSessionGeneration,
        uiState.loading,
        uiState.signingOut,
    ) {
        // The login and generation are captured at launch so the guard passed to
        // reconcileStoredLogout compares against the values this run started with.
        val login = uiState
        val generation = conversationSessionGeneration
        val token = login.accessToken ?: return@LaunchedEffect
        // Only a settled login is checked: not loading, not signing out, and with a token that
        // withNotificationLogin does not accept. Example: token present, loading false, signingOut
        // false, and the call returns false, so stored logout is reconciled.
        if (!login.loading && !login.signingOut && !appGraph.withNotificationLogin(token) { true }) {
            loginViewModel.reconcileStoredLogout(login) { appGraph.sessionGeneration() == generation }
        }
    }
    LaunchedEffect(
        uiState.realtimeIdentity ?: uiState.accessToken,
        backgroundOwnsRealtime,
        uiState.signingOut,
        conversationSessionGeneration,
    ) {
        // Snapshot of the login and generation this run is bound to; every later check compares
        // against these.
        val socketLogin = uiState
        val token = socketLogin.accessToken
        val socketGeneration = conversationSessionGeneration

        // True only while no new session generation has started and the live login still matches
        // the snapshot; checked after each suspension point.
        fun hasCurrentSocketLogin(): Boolean =
            socketGeneration == appGraph.sessionGeneration() &&
                loginViewModel.uiState.value.matchesRealtimeLogin(socketLogin)

        // A fresh handler per run, bound to this run's generation and login.
        val onRealtimeEvent = realtimeEventHandler(
            workScope, threadViewModel, appGraph, conversationViewModel, activityResumedState, socketGeneration,
            loginViewModel, socketLogin, screenState, nativePush, nativeForegroundCandidatesState,
        )

        // The previous client is always dropped first, so a new login, a sign-out or a switch to
        // background ownership never leaves two sockets.
        realtimeClient?.disconnect()
        realtimeClient = null
        if (socketLogin.signingOut) return@LaunchedEffect
        if (token != null) {
            // If prepareAccountCacheScope yields null, stored logout is reconciled. This only
            // happens while the session generation is still the one this effect started with.
            val prepared = withContext(Dispatchers.IO) {
                prepareAccountCacheScope(socketGeneration, appGraph, loginViewModel, socketLogin, token)
            }
            if (prepared == null) {
                loginViewModel.reconcileStoredLogout(socketLogin) { socketGeneration == appGraph.sessionGeneration() }
                return@LaunchedEffect
            }
            // The IO step may take a while; if the login or generation moved on meanwhile, nothing
            // from this run is applied.
            if (!hasCurrentSocketLogin()) return@LaunchedEffect
            // Only the first prepared scope is stored; the remember keys above reset it to null
            // when the session changes.
            if (preparedConversationSession == null) {
                preparedConversationSession = prepared
            }
        }
        // The login counts as unchanged only if it has an identity and a token and both identity
        // and generation equal what the graph recorded last time. Example: same identity but
        // generation 3 where 2 was recorded gives false and a full reset.
        val sameLogin = socketLogin.realtimeIdentity != null &&
            appGraph.navigationIdentity == socketLogin.realtimeIdentity &&
            appGraph.navigationGeneration == socketGeneration &&
            token != null
        // Recorded after the comparison so the next run compares against this one.
        appGraph.navigationIdentity = socketLogin.realtimeIdentity
        appGraph.navigationGeneration = socketGeneration
        // Viewport and pending native candidates are cleared on every run, even for the same
        // login, since a reconnect may change what is on screen.
        visibleThreadRows = null
        nativeForegroundCandidates = emptyMap()
        // A different login wipes all per-account state: notifications, navigation, contacts,
        // discovery, both view models, avatar state, cache feedback and profile.
        if (!sameLogin) {
            nativePush.loginChanged()
            appGraph.notificationRepository.clear()
            navigateTo(screenState, pendingThreadNavigationState, AndroidAppScreen.Conversations)
            selectedConversation = null
            contactsLoad?.cancel()
            contactsLoad = null
            contacts = emptyList()
            contactsLoading = false
            contactsFeedback = null
            clearDiscovery(
                activeDiscoverySearchState, discoveryQueryState, discoveryCursorState, discoveryResultsState,
                discoveryLoadingState, discoveryHasSearchedState, discoveryFeedbackState,
            )
            conversationViewModel.clear()
            threadViewModel.clear()
            avatarPickerScope = null
            avatarUploadInput = null
            avatarSelection = null
            avatarImages = emptyMap()
            avatarLoadingKeys = emptySet()
            avatarFailedKeys = emptySet()
            mediaCacheFeedback = null
            profile = emptySelfProfile(locale)
            profileSaving = false
        } else if (screen == AndroidAppScreen.Manage && selectedConversation == null) {
            navigateTo(screenState, pendingThreadNavigationState, AndroidAppScreen.Conversations)
        }
        // Signed out: no actor id, and a null contentLogin hides the screens.
        if (token == null) {
            appGraph.actorUserId = ""
            contentLogin = null
            return@LaunchedEffect
        }
        // Falls back to an empty id when the token's claims cannot be read; the scroll-ownership
        // logic then is skipped.
        appGraph.actorUserId = readAccessTokenClaims(token)?.identity?.subject ?: ""
        if (appGraph.actorUserId.isNotEmpty()) {
            // Another account owned the list: start it from the top.
            if (conversationListOwner != null && conversationListOwner != appGraph.actorUserId) {
                conversationScroll.scrollToItem(0)
            }
            conversationListOwner = appGraph.actorUserId
        }
        // Screens become visible only at this point, after preparation and the current-login
        // checks.
        contentLogin = socketLogin
        conversationViewModel.refresh()
        // When background delivery owns realtime, its foreground events are collected in this
        // effect's scope and stop when the effect restarts; otherwise a local client is created
        // here but connected by the DisposableEffect below.
        if (backgroundOwnsRealtime && backgroundDelivery != null) {
            launch {
                backgroundDelivery.foregroundEvents.collect { onRealtimeEvent(it) }
            }
        } else {
            realtimeClient = appGraph.createRealtimeClient(
                token,
                loginViewModel::refreshRealtimeSession,
                {
                    // Callbacks may fire long after this run; each launches separately and acts
                    // only if the activity is resumed and this login is still current.
                    workScope.launch {
                        if (activityResumed && hasCurrentSocketLogin()) {
                            nativePush.resumed()
                        }
                    }
                },
                {
                    workScope.launch {
                        if (activityResumed && hasCurrentSocketLogin()) {
                            backgroundDelivery?.refreshAvailability()
                            conversationViewModel.refresh()
                            threadViewModel.refresh()
                        }
                    }
                },
                onRealtimeEvent,
            )
        }
        // Marked busy during the load; a failed load is swallowed by runCatching and the existing
        // profile stays.
        profileSaving = true
        val loadedProfile = withContext(Dispatchers.IO) { runCatching { appGraph.profileRepository.loadSelfProfile() } }
        if (!hasCurrentSocketLogin()) return@LaunchedEffect
        loadedProfile.getOrNull()?.let {
            profile = it
            // The app language follows the loaded profile.
            locale = it.locale
        }
        profileSaving = false
    }
    // Connects whenever the activity is resumed and not signing out; pausing, a new client or
    // sign-out disposes this run and disconnects the client it captured.
    DisposableEffect(activityResumed, realtimeClient, uiState.signingOut) {
        val client = realtimeClient
        if (activityResumed && !uiState.signingOut) {
            client?.connect()
        }
        onDispose { client?.disconnect() }
    }
    // Refreshes delivery availability, push state and both lists on resume, on identity change, on
    // a history change, and once a session scope is prepared, but only for an authenticated login.
    LaunchedEffect(activityResumed, uiState.realtimeIdentity, historyChange, conversationSession) {
        if (activityResumed && conversationSession != null && uiState.isAuthenticated) {
            backgroundDelivery?.refreshAvailability()
            nativePush.resumed()
            nativePush.takeHistoryInterruption()
            conversationViewModel.refresh()
            threadViewModel.refresh()
        }
    }
    // Refreshes lists when background delivery reports connected, covering events missed while
    // disconnected.
    LaunchedEffect(backgroundState?.connected) {
        if (backgroundState?.connected == true && activityResumed && uiState.isAuthenticated) {
            conversationViewModel.refresh()
            threadViewModel.refresh()
        }
    }
    LaunchedEffect(
        activityResumed,
        screen,
        visibleThreadRows,
        nativeForegroundCandidates,
        threadUiState.loading,
        backgroundState?.connected,
    ) {
        // Nothing to acknowledge until the thread screen has reported a viewport.
        val viewport = visibleThreadRows ?: return@LaunchedEffect
        // The viewport is acknowledged only if the thread screen is showing the same chat and
        // opening, so rows reported for an earlier thread are ignored.
        if (activityResumed && screen == AndroidAppScreen.Thread &&
            threadUiState.chatId == viewport.chatId && threadUiState.openingId == viewport.openingId
        ) {
            acknowledgeThreadViewport(threadViewModel, conversationViewModel, activityResumedState, screenState, viewport)
            // Candidates are checked against this time; one with expiresAt 1000 when now is 1500
            // is not reported even if visible.
            val now = System.currentTimeMillis()
            // Native pushes whose message is on screen and not deleted count as shown.
            val shown = nativeForegroundCandidates.filter { (messageId, candidate) ->
                messageId in viewport.visibleMessageIds &&
                    candidate.chatId == viewport.chatId &&
                    candidate.expiresAt > now &&
                    threadUiState.messages.any {
                        it.id == messageId && it.lifecycle != ThreadMessageLifecycle.Deleted
                    }
            }
            if (shown.isNotEmpty()) {
                // Reported candidates are removed so the same push is never reported as shown
                // twice.
                shown.values.forEach { nativePush.shown(it.eventKey, it.generation) }
                nativeForegroundCandidates = nativeForegroundCandidates - shown.keys
            }
        }
    }
    LaunchedEffect(screen, uiState.isAuthenticated) {
        // Leaving Discovery or signing out drops any query, results and running search.
        if (screen != AndroidAppScreen.Discovery || !uiState.isAuthenticated) {
            clearDiscovery(
                activeDiscoverySearchState, discoveryQueryState, discoveryCursorState, discoveryResultsState,
                discoveryLoadingState, discoveryHasSearchedState, discoveryFeedbackState,
            )
        }
        // Opening Settings re-reads the permission and pushes it to the repository and background
        // delivery, catching changes made in system settings.
        if (uiState.isAuthenticated && screen == AndroidAppScreen.Settings) {
            notificationPermissionState = notificationPermissionController.currentState()
            appGraph.notificationRepository.applyPermissionState(notificationPermissionState)
            backgroundDelivery?.refreshAvailability()
        }
    }
    val registrationConfirmation = uiState.registrationConfirmation
    // Back is intercepted only when signed in and away from the conversation list; there it falls
    // through to the default behaviour.
    BackHandler(enabled = uiState.isAuthenticated && screen != AndroidAppScreen.Conversations) {
        clearDiscovery(
            activeDiscoverySearchState, discoveryQueryState, discoveryCursorState, discoveryResultsState,
            discoveryLoadingState, discoveryHasSearchedState, discoveryFeedbackState,
        )
        selectedConversation = null
        navigateTo(screenState, pendingThreadNavigationState, AndroidAppScreen.Conversations)
        conversationViewModel.refresh()
    }
    // In the app's language (set by WithAppLocale inside the composition, not on this context).
    val pushOpenError = remember(context, locale) {
        // A copy of the configuration is localised, so the context's own configuration is left
        // unchanged.
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale.toJavaLocale()) })
            .getString(R.string.native_push_unavailable_target)
    }
    LaunchedEffect(nativeOpen, uiState.realtimeIdentity, activityResumed) {
        val ticket = nativeOpen ?: return@LaunchedEffect
        val login = loginViewModel.uiState.value
        // The effect reruns when the activity resumes or the identity changes, so a ticket that
        // arrives early is retried rather than lost.
        if (!activityResumed || !isCurrentLogin(loginViewModel, appGraph, login)) return@LaunchedEffect

        // A ticket stays current only while nativeOpens still holds it; a newer open replaces it.
        fun ticketIsCurrent(): Boolean = nativeOpens?.value == ticket

        // Each attempt takes a new navigation number; if anything bumps the counter before
        // presenting finishes, this attempt is treated as superseded.
        pendingThreadNavigation += 1L
        val navigation = pendingThreadNavigation
        // Without background delivery the ticket is resolved through nativePush on IO; with it,
        // delivery resolves the ticket itself.
        val presented = if (backgroundDelivery == null) {
            val published = withContext(Dispatchers.IO) { nativePush.resolveOpen(ticket) }
            val target = published?.target
            if (published == null || target == null) {
                false
            } else {
                // A target that from() cannot build counts as not presented.
                val navigationTarget = NotificationNavigationTarget.from(
                    target.chatId,
                    target.messageId,
                    target.aroundSequence,
                )
                navigationTarget != null && presentNotificationTarget(
                    appGraph, conversationViewModel, pendingThreadNavigationState, loginViewModel,
                    contentLoginState, threadViewModel, selectedConversationState, screenState,
                    navigationTarget,
                    login,
                    navigation,
                    target.chatType.toThreadConversationKind(),
                ) { ticketIsCurrent() && nativePush.isCurrent(published) }
            }
        } else {
            val open = backgroundDelivery.open(ticket)
            open != null && presentNotificationTarget(
                appGraph, conversationViewModel, pendingThreadNavigationState, loginViewModel,
                contentLoginState, threadViewModel, selectedConversationState, screenState,
                open.target, login, navigation,
            ) {
                ticketIsCurrent() && open.isCurrent()
            }
        }
        // The error shows only if this attempt is still the latest navigation, its ticket is still
        // current and the login unchanged. Example: counter moved from 4 to 5 during resolution,
        // so no snackbar.
        if (!presented && navigation == pendingThreadNavigation && ticketIsCurrent() && isCurrentLogin(loginViewModel, appGraph, login)) {
            workScope.launch { pushSnackbar.showSnackbar(pushOpenError) }
        }
        // Reached on both success and failure, but not after the early returns above.
        onNativeOpenHandled(ticket)
    }
    // The account scope is consumed on every result, so a cancelled pick also clears it.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        val pickerScope = avatarPickerScope
        avatarPickerScope = null
        if (uri != null && pickerScope != null) {
            uiScope.launch {
                // Any earlier selection is cleared before the new pick is processed.
                avatarSelection = null
                AvatarPickerUploadLambda(pickerScope, context, uri, avatarUploadInputState, avatarSelectionState).run()
            }
        }
    }
    // Runs once on first composition, loading contacts when the saved screen is already Contacts
    // after recreation.
    LaunchedEffect(Unit) {
        if (uiState.isAuthenticated && screen == AndroidAppScreen.Contacts) {
            loadContacts(workScope, appGraph, contactsLoadState, contactsLoadingState, contactsFeedbackState, contactsState)
        }
    }
    // Locale and theme wrap all content, so the banner and every screen follow the profile
    // language and resolved theme.
    WithAppLocale(locale) {
        DalritecTheme(themePreference) {
            // The in-app banner for foreground notifications goes into the screens' banner slots.
            val connectionBanner: @Composable () -> Unit = {
                ForegroundNotificationBanner(
                    notifications = foregroundNotifications,
                    onOpen = { notification ->
                        appGraph.notificationRepository.dismiss(notification.id)
                        openNotificationTarget(
                            uiScope, pendingThreadNavigationState, pushSnackbar, pushOpenError, appGraph,
                            conversationViewModel, loginViewModel, contentLoginState, threadViewModel,
                            selectedConversationState, screenState, notification.target, uiState,
                        )
                    },
                    onDismiss = appGraph.notificationRepository::dismiss,
                )
            }
            Box(Modifier.fillMaxSize()) {
                // showScreen is true only while the current login still matches the login the
                // session effect prepared.
                mainAppContent(
                    showScreen = contentLogin?.let { uiState.matchesRealtimeLogin(it) } == true,
                    conversationViewModel = conversationViewModel,
                    conversationUiState = conversationViewModel.uiState.collectAsState(),
                    threadViewModel = threadViewModel,
                    screenState = screenState,
                    graph = appGraph,
                    scope = workScope,
                    createErrorState = conversationSessionErrorState,
                    manageMemberInputState = conversationSessionDraftState,
                    manageFeedbackState = conversationSessionNoticeState,
                    loginViewModel = loginViewModel,
                    conversationsListState = conversationScroll,
                    connectionBanner = connectionBanner,
                    appContext = LocalContext.current,
                    accountScope = conversationSession,
                    sessionState = loginViewModel.uiState.collectAsState(),
                    createBusyState = conversationSessionBusyState,
                    loginUiState = contentLogin ?: uiState,
                    settingsScope = uiScope,
                    themePreference = themePreference,
                    themeState = themeModeState,
                    avatarLauncher = avatarPicker,
                    notificationController = notificationPermissionController,
                    notificationLauncher = notificationPermissionLauncher,
                    realtimeDelivery = backgroundDelivery,
                    pushRuntime = nativePush,
                    activityResumedState = activityResumedState,
                    backgroundOwnsRealtime = backgroundOwnsRealtime,
                    boxScope = this,
                    registrationConfirmation = registrationConfirmation,
                    avatarsState = avatarImagesState,
                    selectedItemState = selectedConversationState,
                    navigationGenerationState = pendingThreadNavigationState,
                    contactsJobState = contactsLoadState,
                    contactsLoadingState = contactsLoadingState,
                    contactsErrorState = contactsFeedbackState,
                    contactsState = contactsState,
                    avatarLoadingKeysState = avatarLoadingKeysState,
                    avatarFailedKeysState = avatarFailedKeysState,
                    threadUiState = threadViewModel.uiState.collectAsState(),
                    discoveryResultsState = discoveryResultsState,
                    discoveryErrorState = discoveryFeedbackState,
                    discoveryQueryState = discoveryQueryState,
                    discoveryLoadingState = discoveryLoadingState,
                    discoveryHasSearchedState = discoveryHasSearchedState,
                    discoveryNextCursorState = discoveryCursorState,
                    discoveryJobState = activeDiscoverySearchState,
                    sessionGenerationState = appGraph.sessionGenerations.collectAsState(),
                    selfProfileState = profileState,
                    localeState = localeState,
                    profileSavingState = profileSavingState,
                    avatarSelectionState = avatarSelectionState,
                    cacheClearingState = mediaCacheBusyState,
                    cacheMessageState = mediaCacheFeedbackState,
                    notificationPermissionState = notificationPermissionStateHolder,
                    backgroundNotificationState = backgroundStateHolder,
                    notificationStatusState = nativePushStatus,
                    avatarPickerScopeState = avatarPickerScopeState,
                    pendingAvatarState = avatarUploadInputState,
                    realtimeClientState = realtimeClientState,
                    threadViewportState = visibleThreadRowsState,
                    snackbarHostState = pushSnackbar,
                )
                // Drawn last inside the Box so the push snackbar sits above the screens at the
                // bottom.
                SnackbarHost(pushSnackbar, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}
