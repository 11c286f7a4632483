/*
 * Each icon and label slot of the contacts screen is held as one stored composable lambda, so
 * callers hand over the same instance on every recomposition. Each lambda resolves its text
 * through stringResource when it is composed, not when the object is created. The vals keep no
 * other state and need no order of use.
 */
package net.dalritec.android.feature.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.dalritec.android.R

/**
 * Shared composable lambdas used by the contacts screen.
 */
internal object ContactsScreenSingletons {
    /**
     * The description comes from the shared common string, not a contacts-specific one.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.common_refresh),
        )
    }
    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }
    /**
     * Unlike the other slots, this one draws only text and no icon.
     */
    internal val lookupLabel: @Composable () -> Unit = { Text(stringResource(R.string.contacts_lookup_label)) }
    internal val addContactIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.PersonAdd,
            contentDescription = stringResource(R.string.contacts_add),
        )
    }
    /**
     * The send glyph is also auto-mirrored, so its direction follows the layout direction.
     */
    internal val startChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = stringResource(R.string.contacts_start_chat),
        )
    }
    /**
     * This is the only slot with an explicit tint, the theme's error colour, which is read at
     * composition so it follows the active colour scheme.
     */
    internal val removeContactIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = stringResource(R.string.contacts_remove),
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
