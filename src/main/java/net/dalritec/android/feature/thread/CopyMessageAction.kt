/*
 * Copies a message's text to the clipboard as a one-argument callback, then reports the copy,
 * shows a short toast and clears the selection.
 */
package net.dalritec.android.feature.thread

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * A [kotlin.Function1] copying a [ThreadMessage] to the clipboard, toasting and clearing the
 * selection.
 */
private class CopyMessageAction(
    private val clipboardManager: ClipboardManager,
    private val onCopyMessage: (ThreadMessage) -> Unit,
    private val context: Context,
    private val copiedToastText: String,
    private val onClearSelection: () -> Unit,
) : (ThreadMessage) -> Unit {
    override fun invoke(copiedMessage: ThreadMessage) {
        val text = copiedMessage.copyableMessageText()
        // Empty copyable text skips the clipboard write, the callback and the toast, but the
        // selection is still cleared below.
        if (text.isNotEmpty()) {
            clipboardManager.setText(AnnotatedString(text))
            onCopyMessage(copiedMessage)
            Toast.makeText(context, copiedToastText, Toast.LENGTH_SHORT).show()
        }
        onClearSelection()
    }
}
