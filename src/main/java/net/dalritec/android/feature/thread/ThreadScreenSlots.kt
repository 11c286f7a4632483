/*
 * Supplies composable slot content for the thread screen: top-bar icons for back, search and more
 * actions, and the labels and row content for opening and closing the full message view. Two of
 * the values take a RowScope receiver, so they can only be invoked inside a Row-based slot, such
 * as a Button's content.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.dalritec.android.R

internal val findLoadedText: @Composable () -> Unit = { Text(stringResource(R.string.thread_find_loaded)) }

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Search,
        stringResource(R.string.thread_find_loaded),
    )
}

/**
 * Its description comes from the manage_close string rather than from a thread-specific one.
 */
internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        stringResource(R.string.manage_close),
    )
}

internal val readFullMessageLabel: @Composable () -> Unit = { Text(stringResource(R.string.thread_read_full_message)) }

internal val closeFullMessageText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.thread_close_full_message)) }

internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        stringResource(R.string.common_back),
    )
}

/**
 * Shares its description with searchIcon but uses the outlined vector at 27 dp, a little above the
 * 24 dp Icon default.
 */
internal val outlinedSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = stringResource(R.string.thread_find_loaded),
        modifier = Modifier.size(27.dp),
    )
}

internal val moreVertIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.MoreVert,
        stringResource(R.string.messenger_more_actions),
    )
}

internal val refreshText: @Composable () -> Unit = { Text(stringResource(R.string.common_refresh)) }

/**
 * Inside the RowScope, the bold label and the 18 dp arrow are placed side by side. The arrow has
 * no description because the text already states the action.
 */
internal val readFullMessageRowContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.thread_read_full_message),
        fontWeight = FontWeight.Bold,
    )
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
