package net.dalritec.android.feature.notifications

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.dalritec.android.feature.thread.ThreadRealtimeEvent

class NotificationRepository {
    private val _foregroundNotifications = MutableStateFlow<List<ForegroundNotification>>(emptyList())
    val foregroundNotifications: StateFlow<List<ForegroundNotification>> = _foregroundNotifications.asStateFlow()

    private val _nativePushRegistration = MutableStateFlow<NativePushRegistration?>(null)
    val nativePushRegistration: StateFlow<NativePushRegistration?> = _nativePushRegistration.asStateFlow()

    fun applyPermissionState(state: NotificationPermissionUiState) {
        // Losing permission drops the registration; granting it never creates one here.
        if (state.status != NotificationPermissionStatus.Granted) {
            _nativePushRegistration.value = null
        }
    }

    fun nativePushAvailability(): NativePushAvailability {
        return NativePushAvailability(
            mode = NativePushMode.ForegroundOnly,
            requiredBoundary = "native-push:foreground-only",
            backgroundApiImplemented = false,
            statusText = "Background native push is not registered in this APK phase; foreground realtime notifications are used instead.",
        )
    }

    fun applyRealtimeEvent(event: ThreadRealtimeEvent): ForegroundNotification? {
        if (event.type != "message.created") return null
        val message = event.message ?: return null
        // Events without a resolvable navigation target produce no notification.
        val target = NotificationNavigationTarget.from(
            conversationId = event.chatId,
            messageId = message.id,
            sequence = message.sequence,
            conversationType = event.conversationType,
        ) ?: return null
        val notification = ForegroundNotification(
            id = "${target.conversationId}:${target.messageId}",
            target = target,
            createdAt = message.createdAt.trim().ifEmpty { null },
        )
        // Replace any notification with the same id and keep only the most recent ones
        _foregroundNotifications.update { current ->
            (current.filterNot { it.id == notification.id } + notification).takeLast(MaxForegroundNotifications)
        }
        return notification
    }

    fun dismiss(notificationId: String) {
        val id = notificationId.trim()
        // A blank id matches nothing, so it is ignored.
        if (id.isEmpty()) return
        _foregroundNotifications.update { current -> current.filterNot { it.id == id } }
    }

    fun clear() {
        _foregroundNotifications.value = emptyList()
        _nativePushRegistration.value = null
    }

    private companion object {
        const val MaxForegroundNotifications = 3
    }
}
