/*
 * Supplies the retry button's text as a single top-level composable lambda with a RowScope
 * receiver.
 */
package net.dalritec.android.feature.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.dalritec.android.R

// Content of the outlined retry button.
internal val retryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The string is looked up when the lambda runs, so the label follows the current locale.
    Text(text = stringResource(id = R.string.discovery_consent_retry))
}
