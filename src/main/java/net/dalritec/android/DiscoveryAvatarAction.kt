/*
 * Has the same shape as the conversation avatar callback, but for discovery results. Each
 * DiscoveryEntry handed in goes to loadDiscoveryAvatar together with the fixed graph, login model,
 * work scope and the three shared avatar state holders.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.discovery.DiscoveryEntry

private class DiscoveryAvatarAction(
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
    private val workScope: CoroutineScope,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeys: MutableState<Set<String>>,
    private val avatarFailedKeys: MutableState<Set<String>>
) : (DiscoveryEntry) -> Unit {
    override fun invoke(entry: DiscoveryEntry) {
        // Only entry varies between calls; everything else is the state captured when the action
        // was built.
        loadDiscoveryAvatar(
            graph = appGraph,
            model = loginViewModel,
            scope = workScope,
            avatarImages = avatarImages,
            avatarLoadingKeys = avatarLoadingKeys,
            avatarFailedKeys = avatarFailedKeys,
            entry = entry
        )
    }
}
