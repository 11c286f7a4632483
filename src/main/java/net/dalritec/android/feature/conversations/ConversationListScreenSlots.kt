/*
 * Holds fixed composable lambdas, one text label and four icons, for callers to pass as slot
 * content. Because they are vals of an object, each lambda is built once and reused. Each one
 * resolves its string resource when composed, so labels and content descriptions follow the
 * current configuration.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NoteAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.dalritec.android.R

// Shared composable content used by the conversation list screen's app bar and menus.
object ConversationListScreenSlots {
    internal val refreshMenuText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.common_refresh))
    }

    /**
     * Uses the same MoreVert glyph as moreActionsIcon, so only the content description tells the
     * two apart to accessibility services.
     */
    internal val manageConversationIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.manage_conversation_title)
        )
    }

    /**
     * Sized to 27.dp, larger than the Icon default that both MoreVert icons keep.
     */
    internal val createConversationIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.NoteAlt,
            contentDescription = stringResource(R.string.create_conversation_title),
            modifier = Modifier.size(27.dp)
        )
    }

    /**
     * Uses the same 27.dp as createConversationIcon, so the two render at equal size.
     */
    internal val discoveryIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = stringResource(R.string.discovery_title),
            modifier = Modifier.size(27.dp)
        )
    }

    /**
     * Keeps the default Icon size, unlike the two 27.dp icons above.
     */
    internal val moreActionsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = stringResource(R.string.messenger_more_actions)
        )
    }
}
