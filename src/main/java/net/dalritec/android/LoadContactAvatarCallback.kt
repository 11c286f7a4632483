/*
 * Wraps loadContactAvatar as a function object taking a ContactEntry, so the app graph, login view
 * model, work scope and the three avatar state holders travel together and callers supply only the
 * contact.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactEntry

internal class LoadContactAvatarCallback(
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
    private val workScope: CoroutineScope,
    private val avatarImagesState: MutableState<Map<String, AvatarBinary>>,
    private val avatarLoadingKeysState: MutableState<Set<String>>,
    private val avatarFailedKeysState: MutableState<Set<String>>
) : (ContactEntry) -> Unit {
    /**
     * Every call passes the same captured holders, in the order loadContactAvatar expects, with
     * the contact last.
     */
    override fun invoke(contact: ContactEntry) {
        loadContactAvatar(
            appGraph,
            loginViewModel,
            workScope,
            avatarImagesState,
            avatarLoadingKeysState,
            avatarFailedKeysState,
            contact
        )
    }
}
