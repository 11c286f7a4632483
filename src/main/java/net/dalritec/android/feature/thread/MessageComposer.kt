/*
 * Renders the message input area of a thread. From top to bottom it shows an optional plaintext
 * notice, a reply or forward preview, one row per attachment, a voice recording strip, and an
 * input row. The input row holds an attachment menu, a text field and a trailing action button.
 * MessageComposer keeps no state of its own except whether the attachment menu is open. Text,
 * attachments and recording data arrive as parameters, and user actions leave through the
 * callbacks. Two derived flags, writing available and something to send, decide which controls are
 * enabled and whether the trailing button sends or starts voice recording. Each private section
 * returns without drawing when it has nothing to show, so the column holds only the sections that
 * apply.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.feature.media.ComposerAttachmentState
import net.dalritec.android.feature.media.ComposerAttachmentStatus
import net.dalritec.android.feature.media.formatAttachmentSize
import java.util.Locale

/**
 * Lays out the full composer from caller-owned state. The text field is controlled by the text
 * parameter, so typing only shows up once the caller passes the new value from onTextChange back
 * in as text.
 */
@Composable
fun MessageComposer(
    text: String,
    canCompose: Boolean,
    isLocked: Boolean,
    secretPlaintextDisabled: Boolean,
    replyTo: ThreadReferencePreview?,
    forwardOf: ThreadReferencePreview?,
    attachments: List<ComposerAttachmentState> = emptyList(),
    isRecording: Boolean = false,
    recordingElapsedMillis: Long = 0,
    recordingStatus: String? = null,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelDraft: () -> Unit,
    onAttachPhoto: () -> Unit = {},
    onAttachFile: () -> Unit = {},
    onRecordVoice: () -> Unit = {},
    onStopVoiceRecording: () -> Unit = {},
    onCancelVoiceRecording: () -> Unit = {},
    onRemoveAttachment: (String) -> Unit = {},
    onRetryAttachment: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // All four conditions must hold for input to be enabled. For example, canCompose true,
    // isLocked false, secretPlaintextDisabled false and isRecording true gives false, which
    // disables the field, the attachment button and sending for as long as a recording runs.
    val writeAvailable = canCompose && !isLocked && !secretPlaintextDisabled && !isRecording
    // A pending forward or any sendable attachment counts as content even with empty text. A reply
    // alone does not: replyTo set with text "   ", no forward and no sendable attachment leaves
    // this false.
    val canSend = text.isNotBlank() || forwardOf != null || attachments.any(ComposerAttachmentState::sendable)
    // With nothing to send the trailing slot offers voice recording instead of the send button.
    val trailingIsSend = canSend || !writeAvailable
    // Read once and used twice: as the visible placeholder, and as the field's semantics
    // description, so accessibility services still get the label after the placeholder disappears
    // under typed text.
    val placeholder = stringResource(R.string.thread_composer_label)
    // This is the composer's only local state. The attachment button sets it to true, and both the
    // menu's dismiss request and every menu item set it back to false.
    var attachmentMenuExpanded by remember(writeAvailable) { mutableStateOf(false) }

    // spacedBy adds 8dp only between sections that actually emit content, so sections that return
    // early leave no empty gaps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("message-composer"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The same flag also turns off writeAvailable, so this notice always appears together with
        // a disabled input row.
        if (secretPlaintextDisabled) {
            Text(
                text = stringResource(R.string.thread_secret_plaintext_disabled),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("composer-secret-disabled"),
            )
        }
        // Reply and forward previews share one slot. Cancelling is handed to the caller, which
        // must clear replyTo or forwardOf for the preview to go away.
        DraftPreview(
            replyTo = replyTo,
            forwardOf = forwardOf,
            onCancel = onCancelDraft,
        )
        ComposerAttachments(
            attachments = attachments,
            onRetry = onRetryAttachment,
            onRemove = onRemoveAttachment,
        )
        // Draws nothing unless a recording is running or the caller supplies a status message.
        VoiceRecordingStatus(
            isRecording = isRecording,
            elapsedMillis = recordingElapsedMillis,
            status = recordingStatus,
            onStop = onStopVoiceRecording,
            onCancel = onCancelVoiceRecording,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box is the DropdownMenu's parent, so the menu opens anchored at the attachment
            // button instead of elsewhere in the row.
            Box(contentAlignment = Alignment.TopStart) {
                // Disabled whenever writeAvailable is false, so the menu cannot be opened while
                // recording, while locked, or while plaintext is disabled.
                OutlinedIconButton(
                    onClick = { attachmentMenuExpanded = true },
                    enabled = writeAvailable,
                    shape = RoundedCornerShape(13.dp),
                    colors = IconButtonDefaults.outlinedIconButtonColors(
                        containerColor = colors.surface,
                        contentColor = colors.onSurfaceVariant,
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = colors.outlineVariant,
                    ),
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("composer-attachments"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.AttachFile,
                        contentDescription = stringResource(R.string.thread_attachment_actions),
                    )
                }
                // The menu is forced closed whenever writing becomes unavailable, for example when
                // recording starts while it is open. The flag is remembered per writeAvailable, so
                // the menu stays closed when writing comes back.
                DropdownMenu(
                    expanded = attachmentMenuExpanded && writeAvailable,
                    onDismissRequest = { attachmentMenuExpanded = false },
                ) {
                    // Closing the menu before calling out keeps it from reappearing if the
                    // callback opens a picker and the composer later recomposes.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.thread_attach_photo)) },
                        onClick = {
                            attachmentMenuExpanded = false
                            onAttachPhoto()
                        },
                        modifier = Modifier.testTag("composer-attach-photo"),
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Image,
                                contentDescription = null,
                            )
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.thread_attach)) },
                        onClick = {
                            attachmentMenuExpanded = false
                            onAttachFile()
                        },
                        modifier = Modifier.testTag("composer-attach-file"),
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.AttachFile,
                                contentDescription = null,
                            )
                        },
                    )
                    // The voice item is in the menu only when the trailing slot shows the send
                    // button. With canSend false and writeAvailable true, the trailing button is
                    // the microphone, so the menu leaves voice out. With any content to send,
                    // voice moves into the menu.
                    if (trailingIsSend) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.thread_record_voice)) },
                            onClick = {
                                attachmentMenuExpanded = false
                                onRecordVoice()
                            },
                            modifier = Modifier.testTag("composer-record-voice"),
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Outlined.Mic,
                                    contentDescription = null,
                                )
                            },
                        )
                    }
                }
            }
            // The field is disabled under the same conditions as the attachment button. It grows
            // to at most four lines and then scrolls, and heightIn keeps it at least 52dp tall so
            // it lines up with the 48dp buttons.
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                enabled = writeAvailable,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = {
                    Text(
                        text = placeholder,
                        color = colors.onSurfaceVariant,
                    )
                },
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    disabledContainerColor = colors.surface,
                    unfocusedBorderColor = colors.outlineVariant,
                ),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = placeholder }
                    .testTag("composer-input"),
            )
            // trailingIsSend is also true when writing is unavailable, so a locked or recording
            // composer shows a send button rather than the microphone. Since enabled also requires
            // writeAvailable, that button stays disabled. For example, a locked thread with typed
            // text shows send, but greyed out.
            if (trailingIsSend) {
                FilledIconButton(
                    onClick = onSend,
                    enabled = writeAvailable && canSend,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("composer-send"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.thread_send),
                    )
                }
            } else {
                // No enabled argument is passed because this branch is only reached when
                // writeAvailable is true and canSend is false.
                FilledIconButton(
                    onClick = onRecordVoice,
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("composer-record-voice"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Mic,
                        contentDescription = stringResource(R.string.thread_record_voice),
                    )
                }
            }
        }
    }
}

/**
 * Shows a recording strip in one of two modes. While recording, it shows the elapsed time with
 * stop and cancel buttons. When not recording, it shows the caller's status message in error
 * colours. When neither recording nor status is present, it returns before drawing anything.
 */
@Composable
private fun VoiceRecordingStatus(
    isRecording: Boolean,
    elapsedMillis: Long,
    status: String?,
    onStop: () -> Unit,
    onCancel: () -> Unit,
) {
    if (!isRecording && status == null) return
    val colors = MaterialTheme.colorScheme
    // A status is treated as an error only when no recording is running. While recording, any
    // status is ignored and the elapsed time is shown in secondary colours instead.
    val isError = status != null && !isRecording
    Surface(
        color = if (isError) colors.errorContainer else colors.secondaryContainer,
        shape = MaterialTheme.shapes.small,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("composer-voice-recording"),
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = if (isRecording) {
                        // The time passed in is already formatted as m:ss by
                        // formatVoiceRecordingElapsed, for example 125900 ms gives "2:05".
                        stringResource(
                            R.string.thread_voice_recording_elapsed,
                            formatVoiceRecordingElapsed(elapsedMillis),
                        )
                    } else {
                        // status cannot be null here, because the early return already excluded
                        // the case of not recording with no status. orEmpty only satisfies the
                        // nullable type.
                        status.orEmpty()
                    },
                    color = if (isError) colors.onErrorContainer else colors.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Stop and cancel appear only while recording. The error strip has no dismiss control,
            // so it stays until the caller sets status back to null.
            if (isRecording) {
                IconButton(
                    onClick = onStop,
                    modifier = Modifier.testTag("composer-stop-voice-recording"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Stop,
                        contentDescription = stringResource(R.string.thread_stop_voice_recording),
                    )
                }
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier.testTag("composer-cancel-voice-recording"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = stringResource(R.string.thread_cancel_voice_recording),
                    )
                }
            }
        }
    }
}

/**
 * Lists each attachment with its filename, size and MIME type, plus a status line. A retry button
 * appears for failed attachments, and every attachment has a remove button. Both callbacks receive
 * the attachment's localId, which also forms its test tags.
 */
@Composable
private fun ComposerAttachments(
    attachments: List<ComposerAttachmentState>,
    onRetry: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    if (attachments.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        attachments.forEach { attachment ->
            val statusText = when (attachment.status) {
                ComposerAttachmentStatus.Selected -> stringResource(R.string.thread_attachment_selected)
                // An upload with a known percentage, say 40, shows the progress text formatted
                // with 40. When progressPercent is null, it falls back to the plain uploading
                // text.
                ComposerAttachmentStatus.Uploading -> attachment.progressPercent?.let { percent ->
                    stringResource(R.string.thread_attachment_uploading_progress, percent)
                } ?: stringResource(R.string.thread_attachment_uploading)
                ComposerAttachmentStatus.Ready -> stringResource(R.string.thread_attachment_ready)
                ComposerAttachmentStatus.Failed -> stringResource(R.string.thread_attachment_failed)
            }
            Surface(
                color = colors.surfaceVariant,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("composer-attachment-${attachment.localId}"),
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = attachment.filename,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows the formatted size and the MIME type on one line, separated by " -
                        // ", and ellipsised if too long.
                        Text(
                            text = "${formatAttachmentSize(attachment.sizeBytes)} - ${attachment.mimeType}",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // An errorMessage replaces the status label whatever the status is. The
                        // colour depends only on status, so an errorMessage on a non-failed
                        // attachment appears in the normal muted colour.
                        Text(
                            text = attachment.errorMessage ?: statusText,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (attachment.status == ComposerAttachmentStatus.Failed) {
                                colors.error
                            } else {
                                colors.onSurfaceVariant
                            },
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Retry is offered only for Failed attachments. Other statuses get just the
                    // remove button.
                    if (attachment.status == ComposerAttachmentStatus.Failed) {
                        IconButton(
                            onClick = { onRetry(attachment.localId) },
                            modifier = Modifier.testTag("composer-attachment-retry-${attachment.localId}"),
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Refresh,
                                contentDescription = stringResource(R.string.thread_attachment_retry),
                            )
                        }
                    }
                    // Remove is shown for every status, including Uploading, and simply passes
                    // localId to the caller.
                    IconButton(
                        onClick = { onRemove(attachment.localId) },
                        modifier = Modifier.testTag("composer-attachment-remove-${attachment.localId}"),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = stringResource(R.string.thread_attachment_remove),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats a recording duration as minutes and zero-padded seconds, with no hours field. For
 * example, 125900 ms becomes 125 s, which gives "2:05", and an hour and five seconds gives
 * "60:05".
 */
private fun formatVoiceRecordingElapsed(elapsedMillis: Long): String {
    // Negative input is clamped to 0, and integer division drops any partial second, so 999 ms
    // shows as "0:00".
    val totalSeconds = (elapsedMillis.coerceAtLeast(0) / 1_000L).toInt()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps the digits and format fixed no matter what the device locale is.
    return "%d:%02d".format(Locale.US, minutes, seconds)
}

/**
 * Shows the pending reply or forward above the input. When both are set, the reply wins, and the
 * label and test tag follow the same choice so they always agree with the preview shown.
 */
@Composable
private fun DraftPreview(
    replyTo: ThreadReferencePreview?,
    forwardOf: ThreadReferencePreview?,
    onCancel: () -> Unit,
) {
    // The elvis chain picks replyTo first, then forwardOf, and returns before drawing anything
    // when both are null.
    val preview = replyTo ?: forwardOf ?: return
    val colors = MaterialTheme.colorScheme
    Surface(
        color = colors.secondaryContainer,
        shape = MaterialTheme.shapes.small,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(if (replyTo != null) "composer-reply-preview" else "composer-forward-preview"),
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = if (replyTo != null) {
                        stringResource(R.string.thread_replying)
                    } else {
                        stringResource(R.string.thread_forwarding)
                    },
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.onSecondaryContainer,
                )
                // Falls back to the referenced message's id when no body preview text is
                // available, so the line is never blank.
                Text(
                    text = preview.bodyPreview ?: preview.messageId,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSecondaryContainer,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Uses the same cancel callback for both reply and forward, since only one preview is
            // ever shown at a time.
            IconButton(
                onClick = onCancel,
                modifier = Modifier.testTag("composer-cancel-draft"),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.thread_cancel_draft),
                )
            }
        }
    }
}
