/*
 * Draws a notification-permission card as a vertical stack: a header with a title, a status line
 * picked from the state's status, an optional background status line, and up to two full-width
 * buttons. The card keeps no state of its own. Everything it shows comes from
 * NotificationPermissionUiState, and button clicks go to the caller's lambdas. To change what
 * appears, the caller must supply a new state.
 */
package net.dalritec.android.feature.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.dalritec.android.R

@Composable
fun NotificationPermissionCard(
    state: NotificationPermissionUiState,
    onRequestNotifications: () -> Unit,
    modifier: Modifier = Modifier,
    onBackgroundAction: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("notification-permission-card"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has a null content description, so accessibility services skip it and the
            // title beside it carries the meaning.
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(R.string.notifications_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
        }
        Text(
            text = stringResource(statusTextResource(state.status)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // This line appears only when the state holds a string resource id; when it is null, no
        // Text is emitted and the spacing closes up.
        state.backgroundStatusResource?.let {
            Text(
                text = stringResource(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // canRequest is true only for NotRequested and Denied. For Granted, Requesting or
        // Unsupported there is no enable button, so it vanishes while a request is in progress.
        if (state.canRequest) {
            Button(
                onClick = onRequestNotifications,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("notification-permission-request")
            ) {
                Text(stringResource(R.string.notifications_enable))
            }
        }
        // The background button is independent of canRequest and shows whenever an action label id
        // is set. Its click goes to onBackgroundAction, which does nothing by default.
        state.backgroundActionResource?.let {
            Button(
                onClick = onBackgroundAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("notification-background-action")
            ) {
                Text(stringResource(it))
            }
        }
    }
}

/**
 * The when has no else branch and covers every enum value, so a new status will not compile until
 * it is mapped to a string here.
 */
private fun statusTextResource(status: NotificationPermissionStatus): Int {
    return when (status) {
        NotificationPermissionStatus.Unsupported -> R.string.notifications_status_unsupported
        NotificationPermissionStatus.Granted -> R.string.notifications_status_granted
        NotificationPermissionStatus.NotRequested -> R.string.notifications_status_not_requested
        NotificationPermissionStatus.Requesting -> R.string.notifications_status_requesting
        NotificationPermissionStatus.Denied -> R.string.notifications_status_denied
    }
}
