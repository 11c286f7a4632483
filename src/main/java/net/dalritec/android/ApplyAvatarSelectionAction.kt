/*
 * Packages everything needed to apply a chosen avatar into a no-argument function object, so a UI
 * callback can start the work without passing anything. Calling it forwards every captured value
 * to applyAvatarSelection by name, renaming several on the way, for example displayedLogin becomes
 * state and settingsScope becomes scope. The state holders travel as references, so any value the
 * callee writes into them is the same one the composing screen reads.
 */
package net.dalritec.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.profile.SelfProfile

/**
 * Being private, this class can only be constructed from code in this same file.
 */
private class ApplyAvatarSelectionAction(
    private val displayedLogin: LoginUiState,
    private val settingsScope: CoroutineScope,
    private val avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    private val loginViewModel: LoginViewModel,
    private val appGraph: AndroidAppGraph,
    private val profileSaving: MutableState<Boolean>,
    private val avatarSelection: MutableState<ProfileAvatarSelection?>,
    private val avatarImages: MutableState<Map<String, AvatarBinary>>,
    private val avatarFailedKeys: MutableState<Set<String>>,
    private val profile: MutableState<SelfProfile>,
    private val locale: MutableState<SupportedLocale>
) : () -> Unit {
    override fun invoke() {
        // Named arguments tie each field to its parameter whatever order the constructor declares
        // them in.
        applyAvatarSelection(
            state = displayedLogin,
            scope = settingsScope,
            avatarUploadInput = avatarUploadInput,
            model = loginViewModel,
            graph = appGraph,
            profileSaving = profileSaving,
            avatarSelection = avatarSelection,
            avatarImages = avatarImages,
            avatarFailedKeys = avatarFailedKeys,
            profile = profile,
            locale = locale
        )
    }
}
