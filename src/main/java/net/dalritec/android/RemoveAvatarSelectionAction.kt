/*
 * Lets a callback hand removeAvatarSelection the two nullable state holders for the pending
 * avatar: the upload input paired with its AccountCacheScope, and the current selection.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput

private class RemoveAvatarSelectionAction(
    private val avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    private val avatarSelection: MutableState<ProfileAvatarSelection?>
) : () -> Unit {
    override fun invoke() {
        removeAvatarSelection(avatarUploadInput, avatarSelection)
    }
}
