/*
 * Holds the composable slot content for the message composer. This covers icons for sending,
 * attaching, voice recording, retrying and removing attachments, plus text labels for the
 * attachment options. Each is a top-level lambda, so every caller shares one instance. Icons given
 * a description have it announced by accessibility services, while icons with a null description
 * are treated as decorative.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.MicNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dalritec.android.R

/**
 * Drawn at 26 dp instead of the default Icon size of 24 dp. The description lets a screen reader
 * name this control, which has no text of its own.
 */
internal val attachmentActionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.AttachFile,
        contentDescription = stringResource(R.string.thread_attachment_actions),
        modifier = Modifier.size(26.dp),
    )
}

internal val attachPhotoText: @Composable () -> Unit = { Text(stringResource(R.string.thread_attach_photo)) }

/**
 * A null description marks this icon as decorative, so its meaning has to come from text shown
 * alongside it.
 */
internal val imageIcon: @Composable () -> Unit = { Icon(Icons.Filled.Image, contentDescription = null) }

internal val attachText: @Composable () -> Unit = { Text(stringResource(R.string.thread_attach)) }

internal val attachFileIcon: @Composable () -> Unit = { Icon(Icons.Filled.AttachFile, contentDescription = null) }

internal val recordVoiceText: @Composable () -> Unit = { Text(stringResource(R.string.thread_record_voice)) }

internal val micIcon: @Composable () -> Unit = { Icon(Icons.Outlined.MicNone, contentDescription = null) }

internal val sendIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        stringResource(R.string.thread_send),
    )
}

/**
 * Uses the same microphone vector as micIcon, but at 28 dp and with its own spoken description
 * instead of null.
 */
internal val recordVoiceIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.MicNone,
        contentDescription = stringResource(R.string.thread_record_voice),
        modifier = Modifier.size(28.dp),
    )
}

internal val stopRecordingIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Stop,
        stringResource(R.string.thread_stop_voice_recording),
    )
}

/**
 * The Close vector is shared with removeAttachmentIcon and cancelDraftIcon. Only the description
 * tells a screen reader which action each one performs.
 */
internal val cancelVoiceIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        stringResource(R.string.thread_cancel_voice_recording),
    )
}

internal val retryIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Refresh,
        stringResource(R.string.thread_attachment_retry),
    )
}

internal val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        stringResource(R.string.thread_attachment_remove),
    )
}

internal val cancelDraftIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        stringResource(R.string.thread_cancel_draft),
    )
}
