/*
 * Asks the native push runtime to refresh its registration. It does this only while the activity
 * is resumed and the captured socket generation and login are still current, and otherwise does
 * nothing.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.notifications.NativePushRuntime

internal suspend fun refreshNativePushOnResume(
    nativePush: NativePushRuntime,
    activityResumed: MutableState<Boolean>,
    socketGeneration: Long,
    appGraph: AndroidAppGraph,
    loginViewModel: LoginViewModel,
    socketLogin: LoginUiState,
) {
    if (activityResumed.value && socketGeneration.hasCurrentSocketLogin(appGraph, loginViewModel, socketLogin)) {
        nativePush.refreshRegistration()
    }
}
