/*
 * Emits one lazy-list item per timeline row, drawing day dividers, a new-messages divider and
 * message bubbles. For each message row it looks at the following row to decide whether the bubble
 * gets a tail. An action menu appears under the bubble whose id matches uiState.selectedMessageId.
 * Which message is expanded lives in the shared expandedMessageId state, which toggles between one
 * id and null. This code only reads uiState; every change goes out through callbacks or that
 * state.
 */
package net.dalritec.android.feature.thread

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import net.dalritec.android.R

/**
 * Items are keyed by row.key, and Compose lazy lists require these keys to be unique, so two rows
 * with the same key fail.
 */
@Suppress("LongMethod")
internal fun LazyListScope.ThreadTimelineItemContent(
    today: LocalDate,
    localizedDateFormat: DateTimeFormatter,
    timeline: List<ThreadTimelineRow>,
    uiState: ThreadUiState,
    resolveAttachmentUrl: (String, String) -> String,
    onLoadAttachmentPreview: (String) -> Unit,
    onLoadAttachmentBinary: (String) -> Unit,
    onOpenAttachment: (String, String) -> Unit,
    expandedMessageId: MutableState<String?>,
    onSelectMessage: (ThreadMessage) -> Unit,
    onReplyMessage: (ThreadMessage) -> Unit,
    onForwardMessage: (ThreadMessage) -> Unit,
    clipboardManager: ClipboardManager,
    onCopyMessage: (String) -> Unit,
    context: Context,
    copiedToastText: String,
    onClearSelection: () -> Unit,
    onEditMessage: (ThreadMessage) -> Unit,
    onDeleteMessage: (ThreadMessage) -> Unit,
) = itemsIndexed(timeline, key = { _, row -> row.key }) { index, item ->
    when (item) {
        is ThreadTimelineRow.Day -> {
            TimelineDivider(
                label = when (item.date) {
                    // LocalDate values are matched by equality, so only the exact date of today
                    // gets the today label.
                    today -> stringResource(R.string.thread_today)
                    // The day before today gets the yesterday label; any older or later date falls
                    // through to localizedDateFormat.
                    today.minusDays(1) -> stringResource(R.string.thread_yesterday)
                    else -> localizedDateFormat.format(item.date)
                },
                key = item.key,
            )
        }

        ThreadTimelineRow.NewMessages -> {
            // Unlike day dividers, this divider passes accented = true.
            TimelineDivider(
                label = stringResource(R.string.thread_new_messages),
                key = item.key,
                accented = true,
            )
        }

        is ThreadTimelineRow.Message -> {
            // After the last row or before a divider, nextMessage is null. A null nextMessage differs
            // from any non-null senderUserId, so the tail is shown at those points.
            val message = item.message
            // The following row decides whether this bubble closes a run from the same sender.
            val nextMessage: ThreadMessage? = timeline.getOrNull(index + 1)
                ?.let { (it as? ThreadTimelineRow.Message)?.message }
            // Own messages align to the end edge and others to the start, with 4 dp between the
            // bubble and its action menu.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = if (message.isOwn) Alignment.End else Alignment.Start,
            ) {
                // Sender labels appear only outside Direct conversations, and never on the user's
                // own messages.
                MessageBubble(
                    message = message,
                    isSelected = uiState.selectedMessageId == message.id,
                    showTail = nextMessage?.senderUserId != message.senderUserId,
                    showSenderLabel = uiState.kind != ThreadConversationKind.Direct &&
                            !message.isOwn,
                    attachmentMetadata = uiState.attachmentMetadata,
                    attachmentPreviews = uiState.attachmentPreviews,
                    loadingAttachmentPreviewIds = uiState.loadingAttachmentPreviewIds,
                    attachmentPreviewErrors = uiState.attachmentPreviewErrors,
                    attachmentBinaries = uiState.attachmentBinaries,
                    loadingAttachmentIds = uiState.loadingAttachmentIds,
                    attachmentErrors = uiState.attachmentErrors,
                    resolveAttachmentUrl = resolveAttachmentUrl,
                    onLoadAttachmentPreview = onLoadAttachmentPreview,
                    onLoadAttachmentBinary = onLoadAttachmentBinary,
                    onOpenAttachment = onOpenAttachment,
                    onReadFullMessage = remember(expandedMessageId, message) {
                        {
                            // Toggles expansion: tapping the expanded message sets null, and
                            // tapping another replaces it, so at most one message is expanded at a
                            // time.
                            expandedMessageId.value =
                                if (expandedMessageId.value == message.id) null else message.id
                        }
                    },
                    onSelectMessage = remember(onSelectMessage, message) {
                        { onSelectMessage(message) }
                    },
                )
                when {
                    // The menu is drawn only under the selected message; every other bubble gets
                    // no menu.
                    uiState.selectedMessageId == message.id -> {
                        // Reply, forward, edit and delete callbacks pass through unchanged; only
                        // copy is wrapped with clipboard, toast and clear steps.
                        MessageActionMenu(
                            message = message,
                            onReply = onReplyMessage,
                            onForward = onForwardMessage,
                            onCopy = remember(
                                clipboardManager,
                                onCopyMessage,
                                context,
                                copiedToastText,
                                onClearSelection
                            ) {
                                { copiedMessage: ThreadMessage ->
                                    val text = copiedMessage.copyableMessageText()
                                    // The same copyableMessageText goes to the clipboard and then
                                    // to onCopyMessage, so both see identical text.
                                    clipboardManager.setText(AnnotatedString(text))
                                    onCopyMessage(text)
                                    Toast.makeText(context, copiedToastText, Toast.LENGTH_SHORT).show()
                                    // Selection is cleared last, after the toast, which removes
                                    // this menu on the next composition.
                                    onClearSelection()
                                }
                            },
                            onEdit = onEditMessage,
                            onDelete = onDeleteMessage,
                            onClose = onClearSelection,
                        )
                    }
                }
            }
        }
    }
}
