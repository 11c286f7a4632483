/*
 * Reads a picked content URI into an avatar upload input, using Photo as the fallback kind and the
 * avatar compression profile, and returns anything thrown while reading as a failed Result.
 */
package net.dalritec.android

import android.content.Context
import android.net.Uri
import net.dalritec.android.feature.media.MediaUploadInput
import net.dalritec.android.feature.media.MediaUploadKind
import net.dalritec.android.feature.media.AvatarImageCompressionProfile
import net.dalritec.android.feature.media.readMediaUploadInput

internal suspend fun pickAvatarUpload(context: Context, uri: Uri): Result<MediaUploadInput> =
    runCatching {
        context.readMediaUploadInput(
            uri = uri,
            fallbackKind = MediaUploadKind.Photo,
            imageCompressionProfile = AvatarImageCompressionProfile,
        )
    }
