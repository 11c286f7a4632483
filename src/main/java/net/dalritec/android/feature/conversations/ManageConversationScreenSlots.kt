/*
 * Supplies the fixed icons and button labels of the conversation management screen. Each one is a
 * composable lambda stored once in an object, so every use passes the same instance. The strings
 * are resolved only when a lambda is composed, so they follow the current locale.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import net.dalritec.android.R

/**
 * Composable lambdas that capture no outer values, shared by ManageConversationScreen.
 */
object ManageConversationScreenSlots {
    /**
     * The icon is shown with no text beside it, so its content description carries the back label
     * for screen readers.
     */
    internal val backIcon: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.common_back),
        )
    }

    /**
     * The RowScope receiver fits a button's content slot and lays the icon and text side by side.
     * The icon's description is null because the Text already names the action.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
        Text(stringResource(id = R.string.manage_close))
    }

    internal val removeButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
        Text(stringResource(id = R.string.manage_remove))
    }

    /**
     * These button contents are text only, so they need no icon description.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_retry))
    }

    internal val addFromContactsButtonContent: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_add_from_contacts))
    }

    internal val addByIdentifierButtonContent: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_add_by_identifier))
    }

    /**
     * Without a RowScope receiver, this fits slots typed as a plain composable.
     */
    internal val memberInputLabel: @Composable () -> Unit = { ->
        Text(stringResource(id = R.string.manage_member_label))
    }

    internal val addMemberIcon: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.Filled.PersonAdd,
            contentDescription = stringResource(id = R.string.manage_add_member),
        )
    }

    /**
     * The tint is read from MaterialTheme at composition, so it follows whichever colour scheme is
     * active.
     */
    internal val removeMemberIcon: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = stringResource(id = R.string.manage_remove_member),
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
