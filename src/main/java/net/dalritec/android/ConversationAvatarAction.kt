/*
 * Adapts loadConversationItemAvatar into a one-argument callback that takes a
 * ConversationListItem. A list can pass each row's item, while the graph, login model, scope and
 * avatar state stay fixed at construction.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListItem

private class ConversationAvatarAction(
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
    private val workScope: CoroutineScope,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeys: MutableState<Set<String>>,
    private val avatarFailedKeys: MutableState<Set<String>>
) : (ConversationListItem) -> Unit {
    override fun invoke(item: ConversationListItem) {
        // The loading-key and failed-key holders have the same type, and naming the arguments
        // keeps either from landing in the other's place.
        loadConversationItemAvatar(
            graph = appGraph,
            model = loginViewModel,
            scope = workScope,
            avatarImages = avatarImages,
            avatarLoadingKeys = avatarLoadingKeys,
            avatarFailedKeys = avatarFailedKeys,
            item = item
        )
    }
}
