/*
 * Calls the loader only when the captured session generation and the expected login state both
 * still match. Otherwise it returns null. A loader exception comes back as a failed Result, so
 * null means skipped, not failed.
 */
package net.dalritec.android

import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel

internal class LoadAvatarLambda(
    private val generation: Long,
    private val appGraph: AndroidAppGraph,
    private val expectedLogin: LoginUiState,
    private val loader: () -> AvatarBinary?,
    private val loginViewModel: LoginViewModel,
) {
    suspend fun run(): Result<AvatarBinary?>? {
        if (
            generation == appGraph.sessionGeneration() &&
            isCurrentLogin(loginViewModel, appGraph, expectedLogin)
        ) {
            return runCatching { loader() }
        }
        return null
    }
}
