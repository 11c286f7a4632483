/*
 * Renders the installed version name from BuildConfig as small label text on a surface-variant
 * background with small rounded corners. The caller's modifier is kept and extended with the
 * "app-version" test tag so UI tests can locate the badge.
 */
package net.dalritec.android.feature.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.dalritec.android.BuildConfig

/**
 * Shows the installed app version in a small badge; it has no action.
 */
@Composable
fun AppVersionBadge(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.testTag("app-version"),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The padding is on the Text inside the Surface, so the surface color also fills the space
        // around the version string.
        Text(
            text = BuildConfig.VERSION_NAME,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
