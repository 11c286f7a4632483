/*
 * Bundles the dependencies and shared Compose states needed to load a conversation's avatar into
 * one callback that takes only a conversation list item.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.conversations.ConversationListItem

private class ConversationAvatarLoader(
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
    private val workScope: CoroutineScope,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeys: MutableState<Set<String>>,
    private val avatarFailedKeys: MutableState<Set<String>>,
) : (ConversationListItem) -> Unit {
    /**
     * Each call hands every captured field, in constructor order, plus the given conversation to
     * loadConversationItemAvatar. The three MutableState holders are references shared with
     * whoever built this object.
     */
    override fun invoke(conversation: ConversationListItem) = loadConversationItemAvatar(
        appGraph, loginViewModel, workScope, avatarImages, avatarLoadingKeys, avatarFailedKeys, conversation,
    )
}
