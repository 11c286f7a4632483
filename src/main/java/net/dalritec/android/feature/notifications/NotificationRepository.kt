/*
 * Keeps an in-app list of new chat messages that arrive over the realtime thread feed while the
 * app is open, and shows the newest one as a banner. applyRealtimeEvent turns each created message
 * into a notification keyed by conversation and message, and adds it to a capped StateFlow list.
 * dismiss and clear remove entries from that same list. The banner composable reads such a list
 * and reports open and dismiss actions through callbacks; the dismiss callback hands back an id in
 * the form dismiss accepts. Native push is reported as foreground-only, and the registration flow
 * is reset to null when permission is not granted or on clear.
 */
package net.dalritec.android.feature.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.dalritec.android.R
import net.dalritec.android.feature.thread.ThreadRealtimeEvent

class NotificationRepository {
    /**
     * Ordered oldest to newest, with unique ids and at most MaxForegroundNotifications entries;
     * the banner relies on the newest being last.
     */
    private val _foregroundNotifications = MutableStateFlow<List<ForegroundNotification>>(emptyList())
    val foregroundNotifications: StateFlow<List<ForegroundNotification>> = _foregroundNotifications.asStateFlow()

    private val _nativePushRegistration = MutableStateFlow<NativePushRegistration?>(null)
    val nativePushRegistration: StateFlow<NativePushRegistration?> = _nativePushRegistration.asStateFlow()

    /**
     * Only a non-granted status has an effect, dropping any registration; a granted status leaves
     * the current value as it is.
     */
    fun applyPermissionState(state: NotificationPermissionUiState) {
        if (state.status != NotificationPermissionStatus.Granted) {
            _nativePushRegistration.value = null
        }
    }

    /**
     * Returns the same fixed value on every call, whatever the permission state or registration.
     */
    fun nativePushAvailability(): NativePushAvailability {
        return NativePushAvailability(
            mode = NativePushMode.ForegroundOnly,
            diagnosticCode = "native-push:foreground-only",
            registersProviderToken = false,
            limitation = "Background native push is not registered in this APK phase; foreground realtime notifications are used instead.",
        )
    }

    /**
     * Returns null and leaves the list untouched for any event type other than message.created,
     * for an event without a message, or when no navigation target is built from it.
     */
    fun applyRealtimeEvent(event: ThreadRealtimeEvent): ForegroundNotification? {
        if (event.type != "message.created") return null
        val message = event.message ?: return null
        val target = NotificationNavigationTarget.from(
            conversationId = event.chatId,
            messageId = message.id,
            aroundSequence = message.sequence,
            conversationType = event.conversationType,
        ) ?: return null
        // The id joins the conversation and message ids, so chat c1 message m9 gives c1:m9, and a
        // repeated event for it moves it to the end rather than adding a copy. With a, b and c
        // held, adding d leaves b, c and d. A blank or whitespace createdAt becomes null.
        val notification = ForegroundNotification(
            id = "${target.conversationId}:${target.messageId}",
            target = target,
            occurredAt = message.createdAt.trim().ifEmpty { null },
        )
        // Replace any notification with the same id and keep only the most recent ones
        _foregroundNotifications.update { current ->
            (current.filterNot { it.id == notification.id } + notification).takeLast(MaxForegroundNotifications)
        }
        return notification
    }

    /**
     * Ids are trimmed before matching, a blank id is ignored, and an id that is not in the list
     * leaves the list unchanged.
     */
    fun dismiss(notificationId: String) {
        val id = notificationId.trim()
        if (id.isEmpty()) return
        _foregroundNotifications.update { current -> current.filterNot { it.id == id } }
    }

    /**
     * Resets both flows, unlike applyPermissionState, which only touches the registration.
     */
    fun clear() {
        _foregroundNotifications.value = emptyList()
        _nativePushRegistration.value = null
    }

    private companion object {
        const val MaxForegroundNotifications = 3
    }
}

/**
 * The in-app notification: shows only the newest of the foreground notifications (the last in the
 * repository's list), with an action that opens its message and one that dismisses it. Nothing is
 * shown while the list is empty.
 */
@Composable
fun ForegroundNotificationBanner(
    notifications: List<ForegroundNotification>,
    onOpen: (ForegroundNotification) -> Unit,
    onDismiss: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // New notifications are appended at the end of the list, so lastOrNull picks the most recent
    // one.
    val notification = notifications.lastOrNull() ?: return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("foreground-notification-banner"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title the leftover width and pushes both buttons to the end of
            // the row.
            Text(
                text = stringResource(R.string.notifications_foreground_title),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { onOpen(notification) },
                modifier = Modifier.testTag("foreground-notification-open"),
            ) {
                Text(stringResource(R.string.notifications_foreground_open))
            }
            // Passes only the id, which is what the repository's dismiss takes.
            IconButton(
                onClick = { onDismiss(notification.id) },
                modifier = Modifier.testTag("foreground-notification-dismiss"),
                content = ForegroundNotificationBannerContent.dismissIcon,
            )
        }
    }
}
