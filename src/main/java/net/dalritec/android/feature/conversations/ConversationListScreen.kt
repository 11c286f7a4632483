/*
 * Draws the chat list and leaves every action to the caller. Refresh, navigation, conversation
 * management and avatar loading all go out through callbacks, and all data comes in through
 * uiState and avatarImages. ConversationListScreen builds the app bar, the banner and status
 * lines, and a keyed LazyColumn whose rows come from ConversationListScreenItemContent.
 * ConversationRow derives one item's title, preview and time text, then requests a missing avatar
 * through onLoadAvatar. conversationPreviewText and conversationTimeLabel are its helpers. The
 * only local state is the overflow menu's open flag, plus the default listState when the caller
 * passes none.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import net.dalritec.android.R
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.core.ui.AvatarImage
import net.dalritec.android.core.ui.formatConversationTimestamp
import net.dalritec.android.core.ui.messageDay
import net.dalritec.android.feature.media.isAudioAttachmentKind

/**
 * The chat list: app bar with discovery, create and an overflow menu (refresh, contacts,
 * settings), the banner slot, loading/empty/error lines and one row per conversation.
 */
@Composable
fun ConversationListScreen(
    uiState: ConversationListUiState,
    avatarImages: Map<String, AvatarBinary>,
    onRefresh: () -> Unit,
    onOpenConversation: (ConversationListItem) -> Unit,
    onOpenContacts: () -> Unit,
    onOpenSettings: () -> Unit,
    onCreateConversation: () -> Unit,
    onManageConversation: (ConversationListItem) -> Unit,
    onLoadAvatar: (String) -> Unit,
    onOpenDiscovery: () -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    selectedConversationId: String? = null,
    banner: @Composable () -> Unit = {},
) {
    // This uses plain remember, not rememberSaveable, so the menu comes back closed after the
    // activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    // Read once, so the status branches and the LazyColumn below work from the same list instance.
    val conversations = uiState.conversations

    AppScaffold(
        title = stringResource(R.string.conversations_title),
        modifier = modifier,
        subtitle = stringResource(R.string.conversations_subtitle),
        actions = {
            IconButton(onClick = onOpenDiscovery, modifier = Modifier.testTag("open-discovery")) {
                ConversationListScreenSlots.discoveryIcon()
            }
            IconButton(onClick = onCreateConversation, modifier = Modifier.testTag("open-create")) {
                ConversationListScreenSlots.createConversationIcon()
            }
            Box {
                // The button and the DropdownMenu share a Box, so the menu opens anchored at this
                // button.
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("conversations-more")) {
                    ConversationListScreenSlots.moreActionsIcon()
                }
                // Dismissal, such as a tap outside the menu, only closes the menu and calls no
                // callback.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each item closes the menu before it calls its callback, so the menu is
                    // already collapsed when a refresh or navigation starts.
                    DropdownMenuItem(
                        text = ConversationListScreenSlots.refreshMenuText,
                        onClick = {
                            menuOpen = false
                            onRefresh()
                        },
                        modifier = Modifier.testTag("conversations-refresh"),
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.contacts_title)) },
                        onClick = {
                            menuOpen = false
                            onOpenContacts()
                        },
                        modifier = Modifier.testTag("conversations-open-contacts"),
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.profile_settings_title)) },
                        onClick = {
                            menuOpen = false
                            onOpenSettings()
                        },
                        modifier = Modifier.testTag("conversations-open-settings"),
                    )
                }
            }
        },
    ) {
        // The banner, error and status lines sit above the list in one column with 10.dp gaps.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // banner defaults to an empty lambda, so nothing is drawn here unless the caller
            // supplies one.
            banner()
            // The error shows independently of the list state, so it can appear together with
            // rows, the loading line or the empty line.
            uiState.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("conversations-error"),
                )
            }
            // The loading line shows only while nothing is listed yet; a reload keeps the rows.
            if (uiState.loading && conversations.isEmpty()) {
                Text(
                    text = stringResource(R.string.conversations_loading),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("conversations-loading"),
                )
            } else if (conversations.isEmpty()) {
                // This branch is reached only when not loading. With loading false and 0 items the
                // empty line shows. With loading true and 0 items the loading line shows instead.
                Text(
                    text = stringResource(R.string.conversations_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("conversations-empty"),
                )
            }
            // Built on every recomposition from the current list and callbacks, then invoked once
            // per index by the items block.
            val itemContent = ConversationListScreenItemContent(
                conversations,
                selectedConversationId,
                avatarImages,
                onOpenConversation,
                onManageConversation,
                onLoadAvatar,
            )
            // listState is a parameter, so a caller that passes its own keeps control of the
            // scroll position.
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.testTag("conversation-list"),
            ) {
                // The key lambda reads each item's id. Lazy lists require unique keys, so two
                // conversations sharing an id would fail here.
                items(
                    count = conversations.size,
                    key = ConversationListScreenItemKey({ (it as ConversationListItem).id }, conversations),
                    contentType = ConversationListScreenItemContentType(ConversationListScreenDefaultContentType, conversations),
                ) { index ->
                    itemContent.invoke(this, index)
                }
            }
        }
    }
}

/**
 * One conversation: avatar, title, time, last-message preview (or the secondary label), unread
 * count, and a manage button for groups and channels.
 */
@Composable
internal fun ConversationRow(
    item: ConversationListItem,
    selected: Boolean,
    avatarImages: Map<String, AvatarBinary>,
    onOpenConversation: (ConversationListItem) -> Unit,
    onManageConversation: (ConversationListItem) -> Unit,
    onLoadAvatar: (String) -> Unit,
) {
    // A null key means the item has no avatar source, so no lookup or load request happens.
    val avatarKey = item.avatarCacheKey()
    // A key that is not yet in avatarImages leaves avatar null, so AvatarImage receives no binary.
    val avatar = avatarKey?.let { avatarImages[it] }
    // Ask for the avatar when the conversation has one that is not loaded yet.
    LaunchedEffect(avatarKey, avatar?.key) {
        // The effect restarts when the key or the loaded binary's key changes. It requests a load
        // only while the map lacks the entry, so it stops asking once avatarImages holds it.
        if (avatarKey != null && avatar == null) {
            // The request is repeated each time the row re-enters composition while the avatar is
            // still missing.
            onLoadAvatar(avatarKey)
        }
    }
    // A whitespace-only title, e.g. "  ", becomes the unnamed label. The same resolved title is
    // also the avatar's label.
    val title = item.title.trim().ifEmpty { stringResource(R.string.conversation_unnamed) }
    // The secondary label is used only when messagePreview is null. If a preview exists but
    // conversationPreviewText returns "", the elvis does not apply and no preview line shows.
    val preview = item.messagePreview?.let { conversationPreviewText(it) }
        ?: item.secondaryLabel.trim()
    // The "Yesterday" string is resolved here because conversationTimeLabel is not composable and
    // cannot call stringResource itself.
    val time = conversationTimeLabel(item.updatedAt, stringResource(R.string.conversation_yesterday))

    // The whole card, at least 72.dp tall, opens the conversation. Being selected only swaps the
    // container color to secondaryContainer.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable { onOpenConversation(item) }
            .testTag("conversation-row-${item.id}"),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            AvatarImage(
                label = title,
                binary = avatar,
                testTag = "conversation-avatar-${item.id}",
                size = 48.dp,
            )
            // weight(1f) gives the text column the width left over after the avatar and the
            // optional manage button.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title's own weight pushes the time to the end of the row, and a long
                    // title is ellipsized before it reaches the time.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // An empty time label drops the Text entirely instead of leaving an empty
                    // slot.
                    if (time.isNotEmpty()) {
                        Text(
                            text = time,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                // The line is hidden when both the preview text and the trimmed secondary label
                // come out empty.
                if (preview.isNotEmpty()) {
                    Text(
                        text = preview,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("conversation-preview-${item.id}"),
                    )
                }
                // Counts of 0 or below show nothing.
                if (item.unreadCount > 0) {
                    Text(
                        text = stringResource(R.string.conversation_unread_count, item.unreadCount),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("conversation-unread-${item.id}"),
                    )
                }
            }
            // Only Group and Channel get a manage button. Direct and any other kind show none.
            if (item.kind == ConversationKind.Group || item.kind == ConversationKind.Channel) {
                IconButton(
                    onClick = { onManageConversation(item) },
                    modifier = Modifier.testTag("manage-conversation-${item.id}"),
                ) {
                    ConversationListScreenSlots.manageConversationIcon()
                }
            }
        }
    }
}

/**
 * Deleted messages read "Message deleted"; an empty body with an attachment names the attachment;
 * own messages get the "You:" prefix and others the sender label when there is one.
 */
@Composable
private fun conversationPreviewText(preview: ConversationMessagePreview): String {
    // The deleted state wins over everything else, including the own and sender prefixes.
    if (preview.deleted) return stringResource(R.string.conversation_preview_deleted)
    val attachmentKind = preview.attachmentKind
    // The body is chosen by priority: non-blank text first, then the voice label for audio, then
    // the generic attachment label. For example, text " " with an audio attachment gives the voice
    // label.
    val body = when {
        preview.text.isNotBlank() -> preview.text.trim()
        attachmentKind != null && isAudioAttachmentKind(attachmentKind) ->
            stringResource(R.string.conversation_preview_voice)
        attachmentKind != null -> stringResource(R.string.conversation_preview_attachment)
        else -> ""
    }
    // A blank sender label trims to "", so it counts as absent.
    val sender = preview.senderLabel?.trim().orEmpty()
    // An empty body returns "" before any prefix is applied, so a message with neither text nor an
    // attachment shows no "You:" or sender prefix.
    return when {
        body.isEmpty() -> ""
        // isOwn is checked before the sender, so own messages use the own format even when they
        // also carry a sender label.
        preview.isOwn -> stringResource(R.string.conversation_preview_own, body)
        sender.isNotEmpty() -> stringResource(R.string.conversation_preview_sender, sender, body)
        else -> body
    }
}

// Today's times show the clock time, yesterday's the "Yesterday" label, older ones the date.
private fun conversationTimeLabel(value: String, yesterday: String): String {
    // The date is compared with LocalDate.now() in the default time zone. The label only updates
    // when this runs again, so after midnight it can show a stale value until the row recomposes.
    if (messageDay(value) == LocalDate.now().minusDays(1)) return yesterday
    // Whatever formatConversationTimestamp returns, including an empty string, is used as is.
    return formatConversationTimestamp(value)
}
