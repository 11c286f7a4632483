/*
 * Coordinates profile and avatar edits for the displayed account by running blocking work on
 * Dispatchers.IO and writing results back into Compose state on the launching scope. Each path
 * captures an AccountCacheScope, a login snapshot or a session generation before launching, and
 * checks it again afterwards so that results arriving after an account change are discarded.
 * onAvatarPicked passes the picked URI, together with the upload-input and selection states, to
 * AvatarPickerUploadLambda; applyAvatarSelection then consumes the pending upload input.
 * loadAvatar removes duplicate fetches per key using the image map, an in-flight set and a failed
 * set.
 */
package net.dalritec.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.selfProfileAvatarKey
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarSelectionStatus
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.profile.SelfProfile

internal fun saveProfile(
    scope: CoroutineScope,
    state: LoginUiState,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    profileSaving: MutableState<Boolean>,
    profile: MutableState<SelfProfile>,
    locale: MutableState<SupportedLocale>,
    block: (scope: AccountCacheScope) -> SelfProfile
) {
    // When no scope resolves for the displayed account, nothing launches and profileSaving is left
    // untouched.
    val activeProfileScope = profileScopeForDisplayedAccount(state, model, graph) ?: return
    scope.launch {
        profileSaving.value = true
        val updated: Result<SelfProfile> = withContext(Dispatchers.IO) {
            runCatching { block(activeProfileScope) }
        }
        // The flag is reset before the staleness check, so it is cleared even when the result is
        // discarded.
        profileSaving.value = false
        // The displayed account may have changed while saving; drop the stale result.
        if (!activeProfileScope.isCurrent()) {
            return@launch
        }
        // A failure captured by runCatching is dropped silently; only a success reaches
        // applyProfile.
        updated.getOrNull()?.let { applyProfile(profile, locale, it) }
    }
}

fun onAvatarPicked(
    scope: CoroutineScope,
    avatarPickerScope: MutableState<AccountCacheScope?>,
    context: Context,
    avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    avatarSelection: MutableState<ProfileAvatarSelection?>,
    uri: Uri?
) {
    val pickerScope = avatarPickerScope.value
    // The pending picker scope is consumed on every call, including a cancelled pick with a null
    // uri, so a later result cannot reuse it.
    avatarPickerScope.value = null
    if (uri == null || pickerScope == null || !pickerScope.isCurrent()) {
        return
    }
    scope.launch {
        AvatarPickerUploadLambda(pickerScope, context, uri, avatarUploadInput, avatarSelection).run()
    }
}

internal fun applyAvatarSelection(
    state: LoginUiState,
    scope: CoroutineScope,
    avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    model: LoginViewModel,
    graph: AndroidAppGraph,
    profileSaving: MutableState<Boolean>,
    avatarSelection: MutableState<ProfileAvatarSelection?>,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarFailedKeys: MutableState<Set<String>>,
    profile: MutableState<SelfProfile>,
    locale: MutableState<SupportedLocale>
) {
    val (input, inputScope) = avatarUploadInput.value ?: return
    // Both the input's own scope and the displayed login must still be current before the upload
    // starts.
    if (!inputScope.isCurrent() || !isCurrentLogin(model, graph, state)) {
        return
    }
    scope.launch {
        profileSaving.value = true
        // The status changes to Saving only when a selection exists; a null selection stays null.
        avatarSelection.value = avatarSelection.value?.copy(status = ProfileAvatarSelectionStatus.Saving)
        val updated = withContext(Dispatchers.IO) {
            saveAvatarProfile(graph, input, inputScope)
        }
        profileSaving.value = false
        // The account may have changed during the upload; drop the stale result.
        if (!inputScope.isCurrent()) {
            return@launch
        }
        // Removing the self avatar key from both the image map and the failed set lets the next
        // loadAvatar call for that key fetch it again.
        updated.onSuccess { selfProfile ->
            avatarUploadInput.value = null
            avatarSelection.value = null
            avatarImages.value = avatarImages.value - selfProfileAvatarKey()
            avatarFailedKeys.value = avatarFailedKeys.value - selfProfileAvatarKey()
            applyProfile(profile, locale, selfProfile)
        }.onFailure { error ->
            val failedSelection = avatarSelection.value?.copy(status = ProfileAvatarSelectionStatus.Failed, errorMessage = error.message ?: "Failed to update profile photo.")
            avatarSelection.value = failedSelection
        }
    }
}

fun removeAvatarSelection(
    avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    avatarSelection: MutableState<ProfileAvatarSelection?>
) {
    avatarUploadInput.value = null
    avatarSelection.value = null
}

internal fun loadAvatar(
    model: LoginViewModel,
    graph: AndroidAppGraph,
    scope: CoroutineScope,
    avatarImages: MutableState<Map<String, AvatarBinary>>,
    avatarLoadingKeys: MutableState<Set<String>>,
    avatarFailedKeys: MutableState<Set<String>>,
    key: String,
    loader: () -> AvatarBinary?
) {
    // Keys are trimmed, so " a " and "a" share one entry; a blank key loads nothing.
    val normalizedKey = key.trim()
    if (normalizedKey.isEmpty()) {
        return
    }
    if (avatarImages.value.containsKey(normalizedKey)) {
        return
    }
    if (avatarLoadingKeys.value.contains(normalizedKey)) {
        return
    }
    // A failed key is not retried until something removes it from the failed set.
    if (avatarFailedKeys.value.contains(normalizedKey)) {
        return
    }

    // The login and generation are captured before launching, so the result can be matched against
    // them after the IO hop.
    val expectedLogin = model.uiState.value
    val loadGeneration = graph.sessionGeneration()
    if (!isCurrentLogin(model, graph, expectedLogin)) {
        return
    }
    avatarLoadingKeys.value = avatarLoadingKeys.value + normalizedKey
    avatarFailedKeys.value = avatarFailedKeys.value - normalizedKey
    scope.launch {
        val loaded = withContext(Dispatchers.IO) {
            LoadAvatarLambda(loadGeneration, graph, expectedLogin, loader, model).run()
        }
        // The in-flight mark is cleared before any early return, so a key is never left stuck as
        // loading.
        avatarLoadingKeys.value = avatarLoadingKeys.value - normalizedKey
        // A null from the lambda ends the load without marking a failure, so the key can be
        // requested again.
        if (loaded == null) return@launch

        // Ignore results that arrive after a logout or account switch.
        if (
            loadGeneration != graph.sessionGeneration() ||
            !isCurrentLogin(model, graph, expectedLogin)
        ) {
            return@launch
        }
        // A success with a null binary or zero-length bytes counts as a failure, the same as a
        // thrown error.
        loaded.onSuccess { binary ->
            if (binary != null && binary.bytes.isNotEmpty()) {
                avatarImages.value = avatarImages.value + (normalizedKey to binary)
                avatarFailedKeys.value = avatarFailedKeys.value - normalizedKey
            } else {
                avatarFailedKeys.value = avatarFailedKeys.value + normalizedKey
            }
        }.onFailure {
            avatarFailedKeys.value = avatarFailedKeys.value + normalizedKey
        }
    }
}
