/*
 * Renders a profile avatar card with the current image, the public label, one status line and
 * three icon buttons for picking, uploading and removing a photo. All state comes in through
 * parameters and every action goes out through a callback, so the caller owns the selection and
 * the loaded bytes. A launched effect asks the caller to fetch avatar bytes when the profile has a
 * non-blank avatar URL but no image has been supplied.
 */
package net.dalritec.android.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.ui.AvatarImage

/**
 * The enabled flag gates all three buttons, while upload and remove also depend on the selection;
 * onLoadAvatar defaults to a no-op, so a caller that omits it never receives load requests.
 */
@Composable
fun AvatarPicker(
    profile: SelfProfile,
    selection: ProfileAvatarSelection?,
    avatarImage: AvatarBinary? = null,
    loading: Boolean = false,
    enabled: Boolean,
    onLoadAvatar: () -> Unit = {},
    onPickAvatar: () -> Unit,
    onApplyAvatar: () -> Unit,
    onRemoveAvatar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ask for the avatar bytes when the profile has an avatar URL but none are loaded yet.
    LaunchedEffect(profile.avatarUrl, avatarImage?.key) {
        // The effect reruns only when the URL or the image key changes, so if a load leaves
        // avatarImage null, it is not requested again until a key changes; trimming means a
        // whitespace-only URL counts as no avatar.
        if (profile.avatarUrl.trim().isNotEmpty() && avatarImage == null) {
            onLoadAvatar()
        }
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("avatar-picker"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AvatarImage(
                label = profile.publicLabel,
                binary = avatarImage,
                testTag = "profile-avatar-image",
            )
            // Weight 1f gives the text column the width left after the image and buttons, and
            // single-line ellipsis keeps long labels from pushing the buttons off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = profile.publicLabel,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = when {
                        // The branches are checked in order, so a pending selection hides the
                        // loading and current-photo messages; for example, a selection with
                        // errorMessage "  " and filename "me.png" falls through to show "me.png".
                        selection?.errorMessage?.trim()?.isNotEmpty() == true -> selection.errorMessage
                        selection != null -> selection.filename
                        loading -> "Loading profile photo"
                        profile.avatarUrl.trim().isNotEmpty() -> "Current profile photo"
                        else -> stringResource(R.string.profile_avatar_placeholder)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (selection?.status == ProfileAvatarSelectionStatus.Failed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(
                onClick = onPickAvatar,
                enabled = enabled,
                modifier = Modifier.testTag("avatar-picker-pick"),
            ) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = stringResource(R.string.profile_avatar_action))
            }
            // Upload needs a selection whose ready flag is true; a null selection makes the
            // comparison false and keeps the button disabled.
            IconButton(
                onClick = onApplyAvatar,
                enabled = enabled && selection?.ready == true,
                modifier = Modifier.testTag("avatar-picker-apply"),
            ) {
                Icon(Icons.Filled.CloudUpload, contentDescription = "Upload profile photo")
            }
            // Remove is enabled only while a selection exists, so a profile that has just an
            // existing avatar URL cannot use this button.
            IconButton(
                onClick = onRemoveAvatar,
                enabled = enabled && selection != null,
                modifier = Modifier.testTag("avatar-picker-remove"),
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Remove profile photo")
            }
        }
    }
}
