/*
 * Draws a bordered, slightly elevated surface holding a row of icon buttons for one message.
 * Reply, forward, edit and delete each appear only when the matching flag on the message is true.
 * Copy appears only when the trimmed body is not empty. Each of these buttons passes the same
 * message to its callback. The close button is always shown and calls onClose with no argument.
 * Every button carries a fixed test tag so UI tests can find it.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Floating actions for a selected message; each action is shown only when the message allows it.
 */
@Composable
fun MessageActionMenu(
    message: ThreadMessage,
    onReply: (ThreadMessage) -> Unit,
    onForward: (ThreadMessage) -> Unit,
    onCopy: (ThreadMessage) -> Unit,
    onEdit: (ThreadMessage) -> Unit,
    onDelete: (ThreadMessage) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, and the menu's test tag is appended to it.
    Surface(
        modifier = modifier.testTag("message-action-menu"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The order of these blocks sets the order of the buttons in the row: reply, forward,
            // copy, edit, delete, then close.
            if (message.canReply) {
                IconButton(
                    onClick = { onReply(message) },
                    modifier = Modifier.testTag("message-action-reply"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Reply,
                        contentDescription = Strings.ActionReply,
                    )
                }
            }
            if (message.canForward) {
                IconButton(
                    onClick = { onForward(message) },
                    modifier = Modifier.testTag("message-action-forward"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Send,
                        contentDescription = Strings.ActionForward,
                    )
                }
            }
            // A body of only whitespace, such as "  ", trims to "" and so hides the copy button.
            // onCopy still receives the whole message, not the trimmed text.
            if (message.copyableMessageText().isNotEmpty()) {
                IconButton(
                    onClick = { onCopy(message) },
                    modifier = Modifier.testTag("message-action-copy"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ContentCopy,
                        contentDescription = Strings.ActionCopy,
                    )
                }
            }
            if (message.canEdit) {
                IconButton(
                    onClick = { onEdit(message) },
                    modifier = Modifier.testTag("message-action-edit"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Edit,
                        contentDescription = Strings.ActionEdit,
                    )
                }
            }
            if (message.canDelete) {
                IconButton(
                    onClick = { onDelete(message) },
                    modifier = Modifier.testTag("message-action-delete"),
                ) {
                    // Only the delete icon is tinted with the error colour; the other icons keep
                    // the default tint.
                    Icon(
                        imageVector = Icons.Outlined.Delete,
                        contentDescription = Strings.ActionDelete,
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // This button is not behind any flag, so the row is never empty, even when every flag
            // is false and the body is blank.
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("message-action-close"),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = Strings.ActionCancel,
                )
            }
        }
    }
}

/**
 * Strips leading and trailing whitespace from body. The menu uses the result only to decide
 * whether the copy button is shown.
 */
internal fun ThreadMessage.copyableMessageText(): String = body.trim()
