/*
 * Wraps loadSelfProfileAvatar as a no-argument callback bound to the graph, the login model, the
 * work scope and the shared avatar image, loading-key and failed-key state.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginViewModel

private class LoadSelfProfileAvatarAction(
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
    private val workScope: CoroutineScope,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeys: MutableState<Set<String>>,
    private val avatarFailedKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // No profile or key is passed here, so loadSelfProfileAvatar must work out which avatar to
        // load from the objects it receives.
        loadSelfProfileAvatar(
            graph = appGraph,
            model = loginViewModel,
            scope = workScope,
            avatarImages = avatarImages,
            avatarLoadingKeys = avatarLoadingKeys,
            avatarFailedKeys = avatarFailedKeys
        )
    }
}
