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
 * ManageConversationScreen 使用的不捕获外部值的 Composable lambda 单例。
 */
object ComposableSingletonsManageConversationScreen {
    /**
     * Icon-only content, so this description is its sole accessible label.
     */
    internal val `lambda$1294741543`: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.common_back),
        )
    }

    /**
     * The icon has no description because the Text beside it already names the action. Adding one
     * would make screen readers announce it twice.
     */
    internal val `lambda$1734684395`: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
        Text(stringResource(id = R.string.manage_close))
    }

    /**
     * Same pairing as the close content, so the icon stays undescribed and the Text carries the
     * label.
     */
    internal val `lambda$46310100`: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
        Text(stringResource(id = R.string.manage_remove))
    }

    internal val `lambda$-1928557544`: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_retry))
    }

    internal val `lambda$346623783`: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_add_from_contacts))
    }

    internal val `lambda$1544900517`: @Composable RowScope.() -> Unit = { ->
        Text(stringResource(id = R.string.group_add_by_identifier))
    }

    internal val `lambda$1413943016`: @Composable () -> Unit = { ->
        Text(stringResource(id = R.string.manage_member_label))
    }

    internal val `lambda$-436041339`: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.Filled.PersonAdd,
            contentDescription = stringResource(id = R.string.manage_add_member),
        )
    }

    /**
     * The error tint marks removal as destructive. No text is shown, so the description is the
     * only label screen readers get.
     */
    internal val `lambda$-1992421394`: @Composable () -> Unit = { ->
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = stringResource(id = R.string.manage_remove_member),
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
