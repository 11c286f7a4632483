/*
 * Holds the discovery screen's button contents, icons and search field label as composable lambdas
 * in top-level vals. Each val keeps one lambda instance, so every caller receives that same
 * object. Each lambda looks up its string resource only when it runs, so the text follows the
 * configuration active at that moment.
 */
package net.dalritec.android.feature.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.dalritec.android.R

/**
 * The RowScope receiver matches the content slot that Material3 buttons take, so this can be
 * passed straight in.
 */
internal val moreNamesButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.discovery_more_names))
}

internal val searchDisplayNameButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.discovery_search_display_name))
}

/**
 * AutoMirrored icons flip in right-to-left layouts, and the content description gives screen
 * readers text for the icon.
 */
internal val backIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.common_back),
    )
}

internal val sendIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(id = R.string.discovery_message),
    )
}

internal val searchIcon: @Composable (() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = stringResource(id = R.string.discovery_search),
    )
}

/**
 * This lambda has no receiver, which matches the shape of the Material3 text field label slot.
 */
internal val searchFieldLabel: @Composable (() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.discovery_search_label))
}
