package net.dalritec.android.feature.thread

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

/**
 * Labels of the message actions. Each one is read at composition time, so it follows the current
 * locale.
 */
internal object Strings {
    val ActionReply: String
        @Composable get() = stringResource(R.string.thread_reply)
    val ActionForward: String
        @Composable get() = stringResource(R.string.thread_forward)
    val ActionCopy: String
        @Composable get() = stringResource(R.string.thread_copy)
    val ActionEdit: String
        @Composable get() = stringResource(R.string.thread_edit)
    val ActionDelete: String
        @Composable get() = stringResource(R.string.thread_delete)
    val ActionCancel: String
        @Composable get() = stringResource(R.string.thread_close_menu)
}
