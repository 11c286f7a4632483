/*
 * Wraps the Material 3 Scaffold so screens share one frame: the TopAppBar stacks a one-line title
 * over an optional subtitle and passes the caller's navigation icon and actions through unchanged,
 * while the content fills a Box inset from the bar.
 */
package net.dalritec.android.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The screens' common frame: a top bar with the title, an optional subtitle, the navigation icon
 * and actions, an optional floating action button, and the content padded below the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Title and subtitle are each held to one line with an ellipsis, so long
                        // text does not make the bar taller.
                        Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null, empty or whitespace-only subtitle such as " " shows only the
                        // title; the smart cast lets subtitle be passed below as a non-null
                        // String.
                        if (!subtitle.isNullOrBlank()) {
                            Text(
                                text = subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = navigationIcon,
                actions = actions,
            )
        },
        floatingActionButton = floatingActionButton,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The content sits inside innerPadding, which keeps it below the top bar, plus a
            // further 16 dp at the sides and 8 dp at top and bottom.
            content()
        }
    }
}
