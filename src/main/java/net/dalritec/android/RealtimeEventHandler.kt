package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListViewModel
import net.dalritec.android.feature.notifications.NativePushRuntime
import net.dalritec.android.feature.thread.ThreadRealtimeEvent
import net.dalritec.android.feature.thread.ThreadViewModel

/**
 * MutableState arguments are read when each event arrives, but socketGeneration and socketLogin
 * stay fixed at creation, so a new login needs a new handler.
 */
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
