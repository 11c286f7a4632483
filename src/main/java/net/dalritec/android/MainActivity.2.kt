package net.dalritec.android

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.LazyListState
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
import net.dalritec.android.core.ui.WithAppLocale
import net.dalritec.android.core.ui.readThemeMode
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.notifications.BackgroundNotificationState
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
    val appGraph = viewModel<AndroidAppGraphViewModel>(factory = AndroidAppGraphViewModel.Factory).graph
    val nativePush = appGraph.nativePush
    val nativePushStatus = nativePush.status.collectAsState()
    val backgroundDelivery = (context.applicationContext as? NativePushApplication)?.backgroundDelivery
    // The fallback flow is remembered so collectAsState sees the same instance each recomposition.
    val backgroundState by (backgroundDelivery?.state
        ?: remember { MutableStateFlow<BackgroundNotificationState?>(null) }).collectAsState()
    val backgroundOwnsRealtime = backgroundState?.ownsRealtime == true
    val historyChange by nativePush.historyChanges.collectAsState()
    val nativeOpen by (nativeOpens ?: remember { MutableStateFlow<String?>(null) }).collectAsState()
    val pushSnackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-read on every lifecycle event rather than tracking individual events.
    var activityResumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            activityResumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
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
    // Saveable so the scroll position and its owner survive recreation. That lets a different
    // account's list be detected.
    val conversationScroll = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    var conversationListOwner by rememberSaveable { mutableStateOf<String?>(null) }
    val uiScope = rememberCoroutineScope()
    val workScope = rememberCoroutineScope()
    var screen by rememberSaveable { mutableStateOf(AndroidAppScreen.Conversations) }
    var pendingThreadNavigation by remember { mutableStateOf(0L) }
    var contentLogin by remember { mutableStateOf<LoginUiState?>(null) }
    var selectedConversation by remember { mutableStateOf<ConversationListItem?>(null) }
    var locale by remember { mutableStateOf(SupportedLocale.Ru) }
    var themeMode by remember(context) { mutableStateOf(context.readThemeMode()) }
    val themePreference = themeMode.resolve(isSystemInDarkTheme())
    // Window theming applies only when hosted by MainActivity.
    LaunchedEffect(context, themePreference) {
        (context as? MainActivity)?.applyWindowTheme(themePreference)
    }
    var profileSaving by remember { mutableStateOf(false) }
    var mediaCacheBusy by remember { mutableStateOf(false) }
    var mediaCacheFeedback by remember { mutableStateOf<String?>(null) }
    var avatarPickerScope by remember { mutableStateOf<AccountCacheScope?>(null) }
    var avatarUploadInput by remember { mutableStateOf<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>(null) }
    var avatarSelection by remember { mutableStateOf<ProfileAvatarSelection?>(null) }
    var avatarImages by remember { mutableStateOf<Map<String, AvatarBinary>>(emptyMap()) }
    var avatarLoadingKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var avatarFailedKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var contacts by remember { mutableStateOf<List<ContactEntry>>(emptyList()) }
    var contactsLoading by remember { mutableStateOf(false) }
    var contactsFeedback by remember { mutableStateOf<String?>(null) }
    var contactsLoad by remember { mutableStateOf<Job?>(null) }
    var discoveryQuery by remember { mutableStateOf("") }
    var discoveryCursor by remember { mutableStateOf<String?>(null) }
    var discoveryResults by remember { mutableStateOf<List<DiscoveryEntry>>(emptyList()) }
    var discoveryLoading by remember { mutableStateOf(false) }
    var discoveryHasSearched by remember { mutableStateOf(false) }
    var discoveryFeedback by remember { mutableStateOf<String?>(null) }
    var activeDiscoverySearch by remember { mutableStateOf<Job?>(null) }
    val conversationSessionGeneration by appGraph.sessionGenerations.collectAsState()
    // Keyed on identity or token, sign-out and generation, so any of them changing forgets the
    // prepared scope. The session-scoped state below resets with it.
    var preparedConversationSession by remember(
        uiState.realtimeIdentity ?: uiState.accessToken,
        uiState.signingOut,
        conversationSessionGeneration,
    ) { mutableStateOf<AccountCacheScope?>(null) }
    val conversationSession = preparedConversationSession
    // Session-scoped state, reset whenever the prepared conversation session changes.
    var conversationSessionNotice by remember(conversationSession) { mutableStateOf<String?>(null) }
    var conversationSessionBusy by remember(conversationSession) { mutableStateOf(false) }
    var conversationSessionError by remember(conversationSession) { mutableStateOf<String?>(null) }
    var conversationSessionDraft by remember(conversationSession) { mutableStateOf("") }
    var realtimeClient by remember { mutableStateOf<RealtimeClient?>(null) }
    var visibleThreadRows by remember { mutableStateOf<ThreadViewport?>(null) }
    var nativeForegroundCandidates by remember { mutableStateOf<Map<String, NativeForegroundCandidate>>(emptyMap()) }
    var notificationPermissionState by remember { mutableStateOf(notificationPermissionController.currentState()) }
    var profile by remember { mutableStateOf(emptySelfProfile(locale)) }
    // The granted flag is ignored: state is re-read from the controller, then pushed to the
    // repository and delivery.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        notificationPermissionState = notificationPermissionController.currentState()
        appGraph.notificationRepository.applyPermissionState(notificationPermissionState)
        backgroundDelivery?.refreshAvailability()
        nativePush.resumed()
    }
    // Session restore runs once per LoginViewModel instance.
    LaunchedEffect(loginViewModel) {
        loginViewModel.restoreSession()
    }
    LaunchedEffect(
        uiState.realtimeIdentity ?: uiState.accessToken,
        conversationSessionGeneration,
        uiState.loading,
        uiState.signingOut,
    ) {
        val login = uiState
        val generation = conversationSessionGeneration
        val token = login.accessToken ?: return@LaunchedEffect
        // If withNotificationLogin does not report true for this token, the stored logout is
        // reconciled. This is guarded on the session generation still matching.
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
        val socketLogin = uiState
        val token = socketLogin.accessToken
        val socketGeneration = conversationSessionGeneration

        // Every async step below re-checks this. Work launched in workScope outlives this effect,
        // so a newer login or session generation must make stale work stop.
        fun hasCurrentSocketLogin(): Boolean =
            socketGeneration == appGraph.sessionGeneration() &&
                loginViewModel.uiState.value.matchesRealtimeLogin(socketLogin)

        fun onRealtimeEvent(event: ThreadRealtimeEvent) {
            // Events are handled in workScope, not the effect scope, so they survive effect
            // restarts. The guard on the next line then drops them once the activity is paused or
            // the login is stale.
            workScope.launch {
                if (!activityResumed || !hasCurrentSocketLogin()) return@launch
                val message = event.message
                val threadOpen = screen == AndroidAppScreen.Thread &&
                    threadViewModel.uiState.value.chatId == event.chatId
                if (event.type == "message.created" && message != null &&
                    message.senderUserId != appGraph.actorUserId
                ) {
                    val eventKey = event.androidNotificationEventKey?.takeIf { isNativePushKey(it) }
                    val binding = if (eventKey != null) nativePush.activeBinding() else null
                    if (eventKey != null && binding != null) {
                        // Hold the native push for a minute so a visible thread can mark it as shown.
                        val now = System.currentTimeMillis()
                        // Expired candidates are pruned on each insert. Keying by message id means
                        // a repeated message id replaces its earlier candidate. The expiry is
                        // arrival time plus 60_000 ms: a message arriving at t=1_000 expires at
                        // 61_000.
                        nativeForegroundCandidates = nativeForegroundCandidates.filterValues { it.expiresAt > now } +
                            (message.id to NativeForegroundCandidate(event.chatId, eventKey, binding.generation, 60_000L + now))
                    } else if (!threadOpen) {
                        appGraph.notificationRepository.applyRealtimeEvent(event)
                    }
                }
                threadViewModel.applyRealtimeEvent(event)
                if (event.type == "message.created" || event.type == "message.deleted" ||
                    event.type == "receipt.updated"
                ) {
                    conversationViewModel.requestRealtimeRefresh()
                }
            }
        }

        // The previous client is always dropped first, so two sockets never run for different
        // logins.
        realtimeClient?.disconnect()
        realtimeClient = null
        if (socketLogin.signingOut) return@LaunchedEffect
        if (token != null) {
            // If prepareConversationSession yields null, stored logout is reconciled. This only
            // happens while the session generation is still the one this effect started with.
            val prepared = withContext(Dispatchers.IO) {
                appGraph.prepareConversationSession(token) { hasCurrentSocketLogin() }
            }
            if (prepared == null) {
                loginViewModel.reconcileStoredLogout(socketLogin) { socketGeneration == appGraph.sessionGeneration() }
                return@LaunchedEffect
            }
            // Preparing suspended, so the login may have moved on meanwhile.
            if (!hasCurrentSocketLogin()) return@LaunchedEffect
            // The remember keys reset this to null per identity, sign-out or generation change, so
            // only the first prepared scope per key is kept.
            if (preparedConversationSession == null) {
                preparedConversationSession = prepared
            }
        }
        // sameLogin needs a known identity, the same identity and generation as the last run, and
        // a token. Anything else wipes all per-account UI state below.
        val sameLogin = socketLogin.realtimeIdentity != null &&
            appGraph.navigationIdentity == socketLogin.realtimeIdentity &&
            appGraph.navigationGeneration == socketGeneration &&
            token != null
        // Stored before the branch, so the next run compares against this one.
        appGraph.navigationIdentity = socketLogin.realtimeIdentity
        appGraph.navigationGeneration = socketGeneration
        visibleThreadRows = null
        nativeForegroundCandidates = emptyMap()
        if (!sameLogin) {
            nativePush.loginChanged()
            appGraph.notificationRepository.clear()
            navigateTo(AndroidAppScreen.Conversations)
            selectedConversation = null
            contactsLoad?.cancel()
            contactsLoad = null
            contacts = emptyList()
            contactsLoading = false
            contactsFeedback = null
            clearDiscovery()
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
            navigateTo(AndroidAppScreen.Conversations)
        }
        if (token == null) {
            appGraph.actorUserId = ""
            contentLogin = null
            return@LaunchedEffect
        }
        // An unreadable token leaves actorUserId empty. The list owner and scroll position are
        // then left untouched.
        appGraph.actorUserId = readAccessTokenClaims(token)?.identity?.subject ?: ""
        if (appGraph.actorUserId.isNotEmpty()) {
            // Another account owned the list: start it from the top.
            if (conversationListOwner != null && conversationListOwner != appGraph.actorUserId) {
                conversationScroll.scrollToItem(0)
            }
            conversationListOwner = appGraph.actorUserId
        }
        contentLogin = socketLogin
        conversationViewModel.refresh()
        // When background delivery owns realtime, its events are collected in a child of this
        // effect, so the collection stops with it. Otherwise a client is created here and
        // DisposableEffect below connects it.
        if (backgroundOwnsRealtime && backgroundDelivery != null) {
            launch {
                backgroundDelivery.events.collect { onRealtimeEvent(it) }
            }
        } else {
            realtimeClient = appGraph.createRealtimeClient(
                token,
                loginViewModel::refreshRealtimeToken,
                {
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
                ::onRealtimeEvent,
            )
        }
        profileSaving = true
        // A failed load keeps the current profile and locale.
        val loadedProfile = withContext(Dispatchers.IO) { runCatching { appGraph.loadSelfProfile() } }
        if (!hasCurrentSocketLogin()) return@LaunchedEffect
        loadedProfile.getOrNull()?.let {
            profile = it
            locale = it.locale
        }
        profileSaving = false
    }
    // Connect only while resumed and not signing out. Disposal disconnects the client captured at
    // this point, so pausing or replacing the client closes it.
    DisposableEffect(activityResumed, realtimeClient, uiState.signingOut) {
        val client = realtimeClient
        if (activityResumed && !uiState.signingOut) {
            client?.connect()
        }
        onDispose { client?.disconnect() }
    }
    // Resuming, an identity change, a history change or a newly prepared session triggers a full
    // refresh, but only once the session is prepared.
    LaunchedEffect(activityResumed, uiState.realtimeIdentity, historyChange, conversationSession) {
        if (activityResumed && conversationSession != null && uiState.isAuthenticated) {
            backgroundDelivery?.refreshAvailability()
            nativePush.resumed()
            nativePush.takeHistoryInterruption()
            conversationViewModel.refresh()
            threadViewModel.refresh()
        }
    }
    // A reconnect of background delivery refreshes the visible data while resumed.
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
        // A viewport from another chat or an earlier opening of the thread is ignored.
        val viewport = visibleThreadRows ?: return@LaunchedEffect
        if (activityResumed && screen == AndroidAppScreen.Thread &&
            threadUiState.chatId == viewport.chatId && threadUiState.openingId == viewport.openingId
        ) {
            acknowledgeThreadViewport(viewport)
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
                // Each push is reported with the binding generation captured when its event
                // arrived.
                shown.values.forEach { nativePush.shown(it.eventKey, it.generation) }
                nativeForegroundCandidates = nativeForegroundCandidates - shown.keys
            }
        }
    }
    // Leaving Discovery, or losing authentication, drops the search state.
    LaunchedEffect(screen, uiState.isAuthenticated) {
        if (screen != AndroidAppScreen.Discovery || !uiState.isAuthenticated) {
            clearDiscovery()
        }
        // The permission can change outside the app, so it is re-read whenever Settings is shown.
        if (uiState.isAuthenticated && screen == AndroidAppScreen.Settings) {
            notificationPermissionState = notificationPermissionController.currentState()
            appGraph.notificationRepository.applyPermissionState(notificationPermissionState)
            backgroundDelivery?.refreshAvailability()
        }
    }
    val registrationConfirmation = uiState.registrationConfirmation
    // Only enabled off the list screen. On Conversations the system back behaviour applies.
    BackHandler(enabled = uiState.isAuthenticated && screen != AndroidAppScreen.Conversations) {
        clearDiscovery()
        selectedConversation = null
        navigateTo(AndroidAppScreen.Conversations)
        conversationViewModel.refresh()
    }
    val pushOpenError = context.getString(R.string.native_push_unavailable_target)
    LaunchedEffect(nativeOpen, uiState.realtimeIdentity, activityResumed) {
        val ticket = nativeOpen ?: return@LaunchedEffect
        val login = loginViewModel.uiState.value
        if (!activityResumed || !isCurrentLogin(login)) return@LaunchedEffect

        // A newer ticket published to nativeOpens makes this one stale.
        fun ticketIsCurrent(): Boolean = nativeOpens?.value == ticket

        // Each open bumps the counter. Only the newest navigation may show the error snackbar.
        pendingThreadNavigation += 1L
        val navigation = pendingThreadNavigation
        // Without background delivery, the ticket is resolved through nativePush on IO.
        // Presentation also requires the published entry to stay current.
        val presented = if (backgroundDelivery == null) {
            val published = withContext(Dispatchers.IO) { nativePush.opened(ticket) }
            val target = published?.target
            if (published == null || target == null) {
                false
            } else {
                val navigationTarget = NotificationNavigationTarget.from(
                    target.chatId,
                    target.messageId,
                    target.aroundSequence,
                )
                navigationTarget != null && presentNotificationTarget(
                    navigationTarget,
                    login,
                    navigation,
                    toThreadConversationKind(target.chatType),
                ) { ticketIsCurrent() && nativePush.isCurrent(published) }
            }
        } else {
            val open = backgroundDelivery.open(ticket)
            open != null && presentNotificationTarget(open.target, login, navigation) {
                ticketIsCurrent() && open.isCurrent()
            }
        }
        // The error is shown only if this is still the latest navigation, for the same ticket and
        // login. It runs in workScope so a restart of this effect doesn't cancel it.
        if (!presented && navigation == pendingThreadNavigation && ticketIsCurrent() && isCurrentLogin(login)) {
            workScope.launch { pushSnackbar.showSnackbar(pushOpenError) }
        }
        // The early returns above skip this, leaving the ticket pending. The effect retries when
        // resume state or identity changes.
        onNativeOpenHandled(ticket)
    }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        val pickerScope = avatarPickerScope
        avatarPickerScope = null
        if (uri != null && pickerScope != null) {
            uiScope.launch {
                // A new pick drops any earlier selection before queuing the upload.
                avatarSelection = null
                avatarUploadInput = ProfileAvatarUploadInput(context, uri) to pickerScope
            }
        }
    }
    // Runs once on entering composition, so a restored Contacts screen still loads its list.
    LaunchedEffect(Unit) {
        if (uiState.isAuthenticated && screen == AndroidAppScreen.Contacts) {
            loadContacts()
        }
    }
    WithAppLocale(locale) {
    }
}
