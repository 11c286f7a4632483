/*
 * Helpers for the main activity's navigation and screen state, working on Compose state holders
 * that the caller owns and passes in. All screen changes go through navigateTo, which bumps a
 * generation counter. navigateBackToConversations and openThread prepare discovery, selection and
 * thread state before calling it. The two DisposableEffectScope helpers do their setup right away
 * and return an onDispose that undoes it: one adds a lifecycle observer, the other connects or
 * disconnects the realtime client. A permission result passes the controller's new state on to the
 * UI state, the notification repository, push and background delivery, in that order.
 */
package net.dalritec.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.session.sameAccessTokenSession
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListItem
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.NotificationPermissionUiState
import net.dalritec.android.feature.notifications.RealtimeBackgroundDelivery
import net.dalritec.android.feature.profile.SelfProfile
import net.dalritec.android.feature.thread.RealtimeClient
import net.dalritec.android.feature.thread.ThreadConversationKind
import net.dalritec.android.feature.thread.ThreadNotificationContext
import net.dalritec.android.feature.thread.ThreadViewModel
import net.dalritec.android.feature.thread.ThreadViewport

// Tracks whether the app is in the foreground from lifecycle events.
private fun DisposableEffectScope.observeAppVisibility(
	lifecycle: Lifecycle,
	appVisible: MutableState<Boolean>,
): DisposableEffectResult {
	// Only ON_RESUME sets the value to true. ON_CREATE, ON_START and ON_DESTROY leave it as it is.
	val observer = LifecycleEventObserver { _, event ->
		when (event) {
			Lifecycle.Event.ON_RESUME -> appVisible.value = true
			Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> appVisible.value = false
			else -> Unit
		}
	}
	lifecycle.addObserver(observer)
	// Removing the observer on dispose stops it from outliving the effect, so writes to appVisible
	// end with it.
	return onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Any result other than PERMISSION_GRANTED counts as false.
 */
private fun hasNotificationPermission(context: Context): Boolean =
	ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
		PackageManager.PERMISSION_GRANTED

private fun initialListState(): LazyListState = LazyListState()

private fun <T> emptySlot(): MutableState<T?> = mutableStateOf(null)

private fun initialScreen(): MutableState<AndroidAppScreen> = mutableStateOf(AndroidAppScreen.Conversations)

// Bumps the navigation generation only when the screen actually changes.
internal fun navigateTo(
	screen: MutableState<AndroidAppScreen>,
	navigationGeneration: MutableState<Long>,
	target: AndroidAppScreen,
) {
	// Screens are compared by equality. For example, if the generation is 4 on Conversations,
	// navigating to Thread gives 5, and navigating to Thread again keeps it at 5.
	if (screen.value != target) {
		navigationGeneration.value = navigationGeneration.value + 1L
		screen.value = target
	}
}

// Marks notified messages as read only while the thread is actually on screen.
internal fun acknowledgeThreadViewport(
	threadModel: ThreadViewModel,
	conversationModel: ConversationListViewModel,
	appVisible: MutableState<Boolean>,
	screen: MutableState<AndroidAppScreen>,
	viewport: ThreadViewport,
) {
	// Both gates must hold. If the thread screen is showing but the app is paused, nothing is
	// marked. The list model's refresh is passed as a callback, not called here.
	if (appVisible.value && screen.value == AndroidAppScreen.Thread) {
		threadModel.markVisibleNotificationMessages(
			viewport.openingId,
			viewport.chatId,
			viewport.readableMessageIds,
			conversationModel::requestRealtimeRefresh,
		)
	}
}

internal fun onNotificationPermissionResult(
	controller: NotificationPermissionController,
	graph: AndroidAppGraph,
	pushRuntime: NativePushRuntime,
	backgroundDelivery: RealtimeBackgroundDelivery?,
	permissionState: MutableState<NotificationPermissionUiState>,
	granted: Boolean,
) {
	// The permission state is stored and applied to the repository before push resumes. A null
	// backgroundDelivery skips only the last step.
	val state = controller.onPermissionResult(granted)
	permissionState.value = state
	graph.notificationRepository.applyPermissionState(state)
	pushRuntime.resumed()
	backgroundDelivery?.refreshAvailability()
}

internal fun clearDiscovery(
	discoveryJob: MutableState<Job?>,
	discoveryQuery: MutableState<String>,
	discoveryCursor: MutableState<String?>,
	discoveryResults: MutableState<List<DiscoveryEntry>>,
	discoveryLoading: MutableState<Boolean>,
	discoveryHasSearched: MutableState<Boolean>,
	discoveryMessage: MutableState<String?>,
) {
	// The job is cancelled before its reference is cleared, because clearing it first would lose
	// the handle.
	discoveryJob.value?.cancel()
	discoveryJob.value = null
	// Every field goes back to its pre-search value: empty query and results, no cursor or
	// message, and not loading or searched.
	discoveryQuery.value = ""
	discoveryCursor.value = null
	discoveryResults.value = emptyList()
	discoveryLoading.value = false
	discoveryHasSearched.value = false
	discoveryMessage.value = null
}

// Keeps the realtime connection open only while visible and not signing out.
private fun DisposableEffectScope.manageRealtimeConnection(
	realtimeClient: MutableState<RealtimeClient?>,
	appVisible: MutableState<Boolean>,
	loginState: State<LoginUiState>,
): DisposableEffectResult {
	// The client is read once here. onDispose disconnects this captured client, not whatever the
	// state holds later. If it is null, both branches do nothing.
	val client = realtimeClient.value
	if (appVisible.value && !loginState.value.signingOut) {
		client?.connect()
	} else {
		client?.disconnect()
	}
	return onDispose { client?.disconnect() }
}

internal fun navigateBackToConversations(
	conversationModel: ConversationListViewModel,
	screen: MutableState<AndroidAppScreen>,
	discoveryJob: MutableState<Job?>,
	discoveryQuery: MutableState<String>,
	discoveryCursor: MutableState<String?>,
	discoveryResults: MutableState<List<DiscoveryEntry>>,
	discoveryLoading: MutableState<Boolean>,
	discoveryHasSearched: MutableState<Boolean>,
	discoveryMessage: MutableState<String?>,
	selectedConversation: MutableState<ConversationListItem?>,
	navigationGeneration: MutableState<Long>,
) {
	// The current screen is checked before navigateTo changes it, so the cleanup applies to the
	// screen being left. Starting from Conversations, neither branch runs and navigateTo changes
	// nothing.
	if (screen.value == AndroidAppScreen.Discovery) {
		clearDiscovery(
			discoveryJob,
			discoveryQuery,
			discoveryCursor,
			discoveryResults,
			discoveryLoading,
			discoveryHasSearched,
			discoveryMessage,
		)
	}
	if (screen.value == AndroidAppScreen.Thread) {
		// Leaving a thread clears the selection and asks the list model to refresh.
		selectedConversation.value = null
		conversationModel.refresh()
	}
	navigateTo(screen, navigationGeneration, AndroidAppScreen.Conversations)
}

internal fun applyProfile(
	selfProfile: MutableState<SelfProfile>,
	locale: MutableState<SupportedLocale>,
	profile: SelfProfile,
) {
	selfProfile.value = profile
	// The locale always follows the profile that was applied most recently.
	locale.value = profile.locale
}

// True when the login still belongs to the same access token session as the app graph.
internal fun isCurrentLogin(loginModel: LoginViewModel, graph: AndroidAppGraph, login: LoginUiState): Boolean {
	// There are three gates. A mismatched login, a null token or no current graph token each gives
	// false before the sessions are compared.
	if (!loginModel.uiState.value.matchesRealtimeLogin(login)) return false
	val token = login.accessToken ?: return false
	val current = graph.currentAccessToken() ?: return false
	return sameAccessTokenSession(token, current)
}

internal fun openThread(
	threadModel: ThreadViewModel,
	selectedConversation: MutableState<ConversationListItem?>,
	screen: MutableState<AndroidAppScreen>,
	navigationGeneration: MutableState<Long>,
	chatId: String,
	kind: ThreadConversationKind,
	item: ConversationListItem?,
	notificationContext: ThreadNotificationContext? = null,
	titleOverride: String? = null,
) {
	// The selection is set first, so it is in place before the thread model opens and the screen
	// switches.
	selectedConversation.value = item
	threadModel.open(
		chatId,
		kind,
		titleOverride ?: item?.title.orEmpty(),
		item?.secondaryLabel.orEmpty(),
		notificationContext,
		item?.openingUnreadRange(),
	)
	navigateTo(screen, navigationGeneration, AndroidAppScreen.Thread)
}
