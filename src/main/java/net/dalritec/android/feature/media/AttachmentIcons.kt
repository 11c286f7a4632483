/*
 * Defines the composable icons shown for thread attachment actions, each with a localized content
 * description from string resources.
 */
package net.dalritec.android.feature.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import net.dalritec.android.R

/**
 * The default Icon tint applies here, unlike the close icon below.
 */
internal val attachmentOpenIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = stringResource(R.string.thread_attachment_open),
    )
}

/**
 * The white tint is fixed, so it does not follow the surrounding content color.
 */
internal val attachmentClosePhotoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.thread_attachment_close_photo),
        tint = Color.White,
    )
}
