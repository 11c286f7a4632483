/*
 * Draws one chat message as a card, and separately draws a labelled horizontal rule used between
 * list rows. MessageBubble stacks, from top to bottom, an optional sender label, a quoted reply or
 * forward preview, the body text, an attachment block handled by AttachmentRenderer, and a footer
 * with the time and a receipt icon. The body is capped at MaximumBubbleLines. Its text layout
 * reports whether it was cut, which sets local state, and the next composition then shows the
 * read-full button. The attachment maps and callbacks are passed to AttachmentRenderer unchanged,
 * and TimelineDivider centres a label between two weighted dividers.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.model.MessageAttachmentMetadata
import net.dalritec.android.core.ui.WebLinkText
import net.dalritec.android.core.ui.formatMessageTimestamp
import net.dalritec.android.feature.media.AttachmentRenderer
import net.dalritec.android.feature.media.MessageAttachmentBinary
import net.dalritec.android.feature.media.MessageAttachmentPreview

/**
 * One message: sender label, quoted reply or forward, body, attachments, then time and receipt
 * ticks. A body longer than the bubble shows is cut, and its "read full message" button calls
 * onReadFullMessage. Tapping the bubble selects the message.
 */
@Composable
internal fun MessageBubble(
    message: ThreadMessage,
    isSelected: Boolean,
    showTail: Boolean,
    showSenderLabel: Boolean,
    attachmentMetadata: Map<String, MessageAttachmentMetadata>,
    attachmentPreviews: Map<String, MessageAttachmentPreview>,
    loadingAttachmentPreviewIds: Set<String>,
    attachmentPreviewErrors: Map<String, String>,
    attachmentBinaries: Map<String, MessageAttachmentBinary>,
    loadingAttachmentIds: Set<String>,
    attachmentErrors: Map<String, String>,
    resolveAttachmentUrl: (String, String) -> String,
    onLoadAttachmentPreview: (String) -> Unit,
    onLoadAttachmentBinary: (String) -> Unit,
    onOpenAttachment: (String, String) -> Unit,
    onReadFullMessage: () -> Unit,
    onSelectMessage: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // For deleted messages the mapping already puts a placeholder in displayBody, so this flag
    // only changes how the body looks: italic and muted instead of normal.
    val deleted = message.lifecycle == ThreadMessageLifecycle.Deleted
    // The tail closes a run of messages from one sender; bubbles inside a run stay fully rounded.
    val shape = if (showTail) remember(message.isOwn) { MessageBubbleTail(message.isOwn) } else RoundedCornerShape(16.dp)
    // Keyed on id and displayBody, so an edit or delete that changes the text resets this to false
    // until the new layout reports. Without the keys, a stale true could leave the button under a
    // body that now fits. It starts false, so the first frame never shows the button.
    var overflowing by remember(message.id, message.displayBody) { mutableStateOf(false) }
    // Own messages get primaryContainer and others get surfaceVariant. Selection adds a 2dp
    // primary border rather than changing the fill, and the whole card is the tap target for
    // selection.
    Surface(
        shape = shape,
        color = if (message.isOwn) colors.primaryContainer else colors.surfaceVariant,
        border = if (isSelected) BorderStroke(2.dp, colors.primary) else null,
        modifier = Modifier
            .widthIn(max = 320.dp)
            .clickable(onClick = onSelectMessage)
            .testTag("message-${message.id}"),
    ) {
        // The tail side (start for others, end for own messages) gets the extra padding.
        Column(
            modifier = Modifier.padding(
                start = if (message.isOwn) 12.dp else 18.dp,
                end = if (message.isOwn) 18.dp else 12.dp,
                top = 8.dp,
                bottom = 6.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showSenderLabel) {
                Text(
                    text = message.senderLabel,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.primary,
                )
            }
            // When both replyTo and forwardedFrom are set, only the reply is shown.
            val reference = message.replyTo ?: message.forwardedFrom
            if (reference != null) {
                Surface(color = colors.surface, shape = MaterialTheme.shapes.small) {
                    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        // The header is chosen from replyTo, as on the reference line above, so a
                        // forward label appears only when there is no reply.
                        Text(
                            text = stringResource(if (message.replyTo != null) R.string.thread_reply else R.string.thread_forward),
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.primary,
                        )
                        // A blank preview has already been mapped to null, so it falls back to the
                        // raw message id. Either text is clipped to two lines.
                        Text(
                            text = reference.bodyPreview ?: reference.messageId,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // An empty displayBody skips the body row entirely, and overflowing then keeps its
            // reset value of false. Deleted and secret messages still get a row because the
            // mapping gives them placeholder text.
            if (message.displayBody.isNotEmpty()) {
                // onTextLayout runs after every layout of the body. For example, a body that needs
                // 15 lines is drawn as 12 lines ending in an ellipsis, hasVisualOverflow is true,
                // and the button below appears on the next composition.
                WebLinkText(
                    text = message.displayBody,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontStyle = if (deleted) FontStyle.Italic else FontStyle.Normal,
                    ),
                    color = if (deleted) colors.onSurfaceVariant else colors.onSurface,
                    maxLines = MaximumBubbleLines,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { overflowing = it.hasVisualOverflow },
                    modifier = Modifier.testTag("message-body-${message.id}"),
                )
            }
            // The button sits between the body and the attachments.
            if (overflowing) {
                TextButton(onClick = onReadFullMessage, content = readFullMessageRowContent)
            }
            // The message's chatId is passed as the conversation id that the renderer uses when it
            // resolves binary URLs.
            AttachmentRenderer(
                conversationId = message.chatId,
                attachments = message.attachments,
                metadata = attachmentMetadata,
                previews = attachmentPreviews,
                loadingPreviews = loadingAttachmentPreviewIds,
                previewErrors = attachmentPreviewErrors,
                binaries = attachmentBinaries,
                loadingBinaries = loadingAttachmentIds,
                binaryErrors = attachmentErrors,
                resolveBinaryUrl = resolveAttachmentUrl,
                onLoadAttachmentPreview = onLoadAttachmentPreview,
                onLoadAttachmentBinary = onLoadAttachmentBinary,
                onOpenAttachment = onOpenAttachment,
            )
            // The footer is aligned to the end of the column for both own and other messages.
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = formatMessageTimestamp(message.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant,
                )
                // Ticks show only where a status exists: own, not deleted messages.
                message.receiptStatus?.let { status ->
                    val read = status == ThreadReceiptVisualStatus.Read
                    // Only the Read status shows the double tick in primary. Any other status
                    // shows a single tick in the muted tint, with a localized description of read
                    // or sent.
                    Icon(
                        imageVector = if (read) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = stringResource(if (read) R.string.thread_receipt_read else R.string.thread_receipt_sent),
                        tint = if (read) colors.primary else colors.onSurfaceVariant,
                        modifier = Modifier
                            .size(16.dp)
                            .testTag("message-receipt-${message.id}"),
                    )
                }
            }
        }
    }
}

/** A labelled rule across the list: a day, or the accented start of the new messages. */
@Composable
internal fun TimelineDivider(
    label: String,
    key: String,
    accented: Boolean = false,
) {
    // The rule colour and the label colour are chosen separately. When not accented, the rule uses
    // outlineVariant and the label uses onSurfaceVariant.
    val color = if (accented) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    // The test tag is built from key, so each divider needs a distinct key to be found on its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .testTag("timeline-$key"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both rules carry weight 1f, so they split the space left after the label equally and the
        // label stays centred.
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (accented) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
    }
}

/**
 * Lines a body may take before it is cut and the read-full button appears. Raising it sends fewer
 * messages to the full-message dialog.
 */
private const val MaximumBubbleLines = 12
