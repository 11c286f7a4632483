/*
 * Wraps requestNotificationPermissionFromSetup as a no-argument callback that carries the
 * permission controller, the app graph, an activity-result launcher and the permission UI state.
 */
package net.dalritec.android

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.dalritec.android.feature.notifications.NotificationPermissionController
import net.dalritec.android.feature.notifications.NotificationPermissionUiState

private class RequestNotificationPermissionAction(
    private val notificationPermissionController: NotificationPermissionController,
    private val appGraph: AndroidAppGraph,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val notificationPermissionState: MutableState<NotificationPermissionUiState>
) : () -> Unit {
    override fun invoke() {
        // The launcher takes a String input and reports a Boolean result. Compose's
        // rememberLauncherForActivityResult hands out launchers of this type.
        requestNotificationPermissionFromSetup(
            controller = notificationPermissionController,
            graph = appGraph,
            launcher = notificationPermissionLauncher,
            state = notificationPermissionState
        )
    }
}
