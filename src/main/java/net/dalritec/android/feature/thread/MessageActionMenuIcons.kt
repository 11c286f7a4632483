/*
 * Defines the message action menu icons as composable lambdas held in top-level values. Each one
 * draws a Material icon with a localized content description. Because they are top-level vals,
 * every reference yields the same lambda instance, so callers can pass them as slot content
 * without creating a new lambda on each recomposition.
 */
package net.dalritec.android.feature.thread

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

/**
 * Reply uses the auto-mirrored variant, which flips horizontally in right-to-left layouts. Its
 * description is looked up during composition, so it follows the current locale.
 */
internal val replyIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Reply,
        stringResource(R.string.thread_reply),
    )
}

internal val forwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Forward,
        stringResource(R.string.thread_forward),
    )
}

internal val copyIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ContentCopy,
        stringResource(R.string.thread_copy),
    )
}

internal val editIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Edit,
        stringResource(R.string.thread_edit),
    )
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        stringResource(R.string.thread_delete),
    )
}

internal val closeMenuIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        stringResource(R.string.thread_close_menu),
    )
}
