/*
 * Binds the settings scope, the clearing and feedback state, the thread view model, a Context and
 * the avatar caches into a no-argument callback that runs clearLocalMediaCache. Every invocation
 * forwards the same captured objects, so repeated taps reach the same state holders rather than
 * copies.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.thread.ThreadViewModel

private class ClearLocalMediaCacheAction(
    private val settingsScope: CoroutineScope,
    private val mediaCacheClearing: MutableState<Boolean>,
    private val mediaCacheFeedback: MutableState<String?>,
    private val appGraph: AndroidAppGraph,
    private val threadViewModel: ThreadViewModel,
    private val context: Context,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeys: MutableState<Set<String>>,
    private val avatarFailedKeys: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // avatarLoadingKeys and avatarFailedKeys share the type MutableState<Set<String>>, so only
        // the named arguments keep them from being swapped.
        clearLocalMediaCache(
            scope = settingsScope,
            mediaCacheClearing = mediaCacheClearing,
            mediaCacheFeedback = mediaCacheFeedback,
            appGraph = appGraph,
            threadViewModel = threadViewModel,
            context = context,
            avatarImages = avatarImages,
            avatarLoadingKeys = avatarLoadingKeys,
            avatarFailedKeys = avatarFailedKeys
        )
    }
}
