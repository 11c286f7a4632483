/*
 * Holds the composable label for the enable button on the notification permission card, written as
 * a RowScope extension so it fits a Material button's content slot.
 */
package net.dalritec.android.feature.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.dalritec.android.R

/**
 * Content of the button that enables notifications.
 */
object NotificationPermissionCardContent {
    internal val enableButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.notifications_enable))
    }
}
