/*
 * Shows the given push-open error text in a snackbar, suspending until it is dismissed.
 */
package net.dalritec.android

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPushOpenError(
    snackbarHostState: SnackbarHostState,
    pushOpenError: String
) {
    snackbarHostState.showSnackbar(pushOpenError)
}
