/*
 * Reads a picked image off the main thread, checks it against the avatar policy, and writes the
 * outcome into two Compose states that the caller owns. The account scope is checked only after
 * the read finishes. If the account changed in the meantime, the result is dropped and neither
 * state is touched. On success, the validated input is stored with its scope and a Ready selection
 * is shown. If reading or validation fails, the input is cleared and a Failed selection carries
 * the error text.
 */
package net.dalritec.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.profile.ProfileAvatarPolicy
import net.dalritec.android.feature.profile.ProfileAvatarSelection
import net.dalritec.android.feature.profile.ProfileAvatarSelectionStatus
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput

internal class AvatarPickerUploadLambda(
    private val scope: AccountCacheScope,
    private val context: Context,
    private val uri: Uri,
    private val avatarUploadInput: MutableState<Pair<ProfileAvatarUploadInput, AccountCacheScope>?>,
    private val avatarSelection: MutableState<ProfileAvatarSelection?>,
) {
    suspend fun run() {
        val upload =
            withContext(Dispatchers.IO) {
                // mapCatching turns an exception thrown by validate into a failed Result, so read
                // errors and validation errors both reach onFailure. A missing filename falls back
                // to avatar.
                pickAvatarUpload(context, uri).mapCatching { media ->
                    ProfileAvatarPolicy.validate(
                        ProfileAvatarUploadInput(
                            filename = media.filename ?: "avatar",
                            mimeType = media.mimeType,
                            bytes = media.bytes,
                        ),
                    )
                }
            }
        // The account may have changed while the picked file was being read.
        if (!scope.isCurrent()) return
        upload
            .onSuccess { upload ->
                avatarUploadInput.value = upload to scope
                // The size shown is the byte count of the validated upload, not the original file.
                avatarSelection.value =
                    ProfileAvatarSelection(
                        filename = upload.filename,
                        sizeBytes = upload.bytes.size.toLong(),
                        mimeType = upload.mimeType,
                        status = ProfileAvatarSelectionStatus.Ready,
                    )
            }
            .onFailure {
                // Clearing the input means no earlier pick stays paired with this Failed
                // selection.
                avatarUploadInput.value = null
                avatarSelection.value =
                    ProfileAvatarSelection(
                        filename = "Profile photo",
                        sizeBytes = null,
                        mimeType = "",
                        status = ProfileAvatarSelectionStatus.Failed,
                        errorMessage = it.message ?: "Profile photo is not allowed.",
                    )
            }
    }
}
