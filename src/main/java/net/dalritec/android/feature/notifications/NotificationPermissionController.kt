/*
 * Reports notification-permission state for setup: Unsupported below API 33, and otherwise
 * Granted, NotRequested or Denied. requestFromSetup launches the request through a callback, and
 * onPermissionResult records the answer in a flag that later currentState calls read.
 */
package net.dalritec.android.feature.notifications

import android.os.Build

class NotificationPermissionController(
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val isPermissionGranted: () -> Boolean,
) {
    /**
     * Lives only as long as this instance, so a new controller reports NotRequested until a result
     * arrives.
     */
    private var deniedOnce = false

    fun currentState(): NotificationPermissionUiState {
        if (!requiresRuntimePermission()) {
            return NotificationPermissionUiState(status = NotificationPermissionStatus.Unsupported)
        }
        if (isPermissionGranted()) {
            // Cleared here so that a later revocation reads as NotRequested rather than Denied.
            deniedOnce = false
            return NotificationPermissionUiState(status = NotificationPermissionStatus.Granted)
        }
        return NotificationPermissionUiState(
            status = if (deniedOnce) {
                NotificationPermissionStatus.Denied
            } else {
                NotificationPermissionStatus.NotRequested
            },
        )
    }

    fun requestFromSetup(launchPermissionRequest: (String) -> Unit): NotificationPermissionUiState {
        val state = currentState()
        // When the state allows no request, nothing is launched and that state is returned
        // unchanged.
        if (!state.canRequest) return state
        launchPermissionRequest(state.permissionName)
        return state.copy(status = NotificationPermissionStatus.Requesting)
    }

    fun onPermissionResult(granted: Boolean): NotificationPermissionUiState {
        if (!requiresRuntimePermission()) {
            return NotificationPermissionUiState(status = NotificationPermissionStatus.Unsupported)
        }
        deniedOnce = !granted
        return NotificationPermissionUiState(
            status = if (granted) {
                NotificationPermissionStatus.Granted
            } else {
                NotificationPermissionStatus.Denied
            },
        )
    }

    /**
     * TIRAMISU is API 33, where posting notifications became a runtime permission.
     */
    private fun requiresRuntimePermission(): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU
}
