/*
 * Routes realtime thread events to notifications, the open thread and the conversation list.
 * realtimeEventHandler captures the screen state, view models and session values in a lambda that
 * forwards each event to onRealtimeEvent, which launches the work in the given scope. That work
 * stops early unless the activity is resumed and hasCurrentSocketLogin still matches the captured
 * generation and login. For a new message from another user, it either records a native-push
 * foreground candidate or applies the event to the notification repository. Every event that
 * passes the guard then goes to the thread view model, and message or receipt events also refresh
 * the conversation list.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.notifications.NativePushDeliveryWindowMillis
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.notifications.isNativePushKey
import net.dalritec.android.feature.thread.ThreadRealtimeEvent
import net.dalritec.android.feature.thread.ThreadViewModel

internal fun realtimeEventHandler(
    workScope: CoroutineScope,
    threadViewModel: ThreadViewModel,
    appGraph: AndroidAppGraph,
    conversationViewModel: ConversationListViewModel,
    activityResumed: MutableState<Boolean>,
    socketGeneration: Long,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
    screen: MutableState<AndroidAppScreen>,
    nativePush: NativePushRuntime,
    nativeForegroundCandidates: MutableState<Map<String, NativeForegroundCandidate>>,
): (ThreadRealtimeEvent) -> Unit = { event -> workScope.onRealtimeEvent(
    threadViewModel,
    appGraph,
    conversationViewModel,
    activityResumed,
    socketGeneration,
    loginViewModel,
    socketLogin,
    screen,
    nativePush,
    nativeForegroundCandidates,
    event,
) }

internal fun CoroutineScope.onRealtimeEvent(
    threadViewModel: ThreadViewModel,
    appGraph: AndroidAppGraph,
    conversationViewModel: ConversationListViewModel,
    activityResumed: MutableState<Boolean>,
    socketGeneration: Long,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
    screen: MutableState<AndroidAppScreen>,
    nativePush: NativePushRuntime,
    nativeForegroundCandidates: MutableState<Map<String, NativeForegroundCandidate>>,
    event: ThreadRealtimeEvent,
) {
    launch {
        // The check runs inside the coroutine, so resume and login state are read when the work
        // runs, not when the event arrives.
        if (!activityResumed.value || !socketGeneration.hasCurrentSocketLogin(appGraph, loginViewModel, socketLogin)) return@launch
        val message = event.message
        val threadOpen = screen.value == AndroidAppScreen.Thread &&
            threadViewModel.uiState.value.chatId == event.chatId
        if (event.type == "message.created" && message != null &&
            message.senderUserId != appGraph.actorUserId
        ) {
            // A key counts only if isNativePushKey accepts it and an active binding exists.
            // Otherwise the event goes to the in-app notification path, unless its own thread is
            // already on screen.
            val eventKey = event.androidNotificationEventKey?.takeIf { isNativePushKey(it) }
            val binding = if (eventKey != null) nativePush.activeBinding() else null
            if (eventKey != null && binding != null) {
                // Hold the native push for a minute so a visible thread can mark it as shown.
                val now = System.currentTimeMillis()
                // Expired entries are pruned on each insert. The new entry is keyed by message id,
                // so a repeat of the same message replaces its earlier candidate, and it stores
                // the binding generation.
                nativeForegroundCandidates.value = nativeForegroundCandidates.value.filterValues { it.expiresAt > now } +
                    (message.id to NativeForegroundCandidate(event.chatId, eventKey, binding.generation, NativePushDeliveryWindowMillis + now))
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

// Every async step re-checks this. Work launched in workScope outlives the effect that captured
// socketGeneration and socketLogin, so a newer login or session generation must make it stop.
internal fun Long.hasCurrentSocketLogin(
    appGraph: AndroidAppGraph,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
): Boolean =
    this == appGraph.sessionGeneration() &&
        loginViewModel.uiState.value.matchesRealtimeLogin(socketLogin)
