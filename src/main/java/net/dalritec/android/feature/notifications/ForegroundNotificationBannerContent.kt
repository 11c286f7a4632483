/*
 * Holds the composable that draws the close icon for the foreground notification banner, with a
 * localized content description so accessibility services announce the dismiss action.
 */
package net.dalritec.android.feature.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

/**
 * Icon used to dismiss a notification.
 */
object ForegroundNotificationBannerContent {
    internal val dismissIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, stringResource(R.string.notifications_dismiss))
    }
}
