/*
 * Renders a contacts screen from state the caller passes in and reports every user action through
 * callbacks, never changing the contact list itself. ContactsScreen owns only the typed user ID,
 * shows feedback and a loading or empty message, and hands each entry to ContactRow. ContactRow
 * looks up the contact's avatar in avatarImages by the key from avatarCacheKey and calls
 * onLoadAvatar when that key has no image yet. The caller is expected to add the image to the map
 * so the screen recomposes with it. AvatarInitials draws the same avatar component with no image.
 */
package net.dalritec.android.feature.contacts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.core.ui.AvatarImage

@Composable
fun ContactsScreen(
    contacts: List<ContactEntry>,
    loading: Boolean,
    feedback: String?,
    avatarImages: Map<String, AvatarBinary> = emptyMap(),
    onRefresh: () -> Unit,
    onAddContact: (String) -> Unit,
    onRemoveContact: (String) -> Unit,
    onStartChat: (String) -> Unit,
    onLoadAvatar: (ContactEntry) -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the draft ID across configuration changes. It is the only state this
    // screen owns; everything else comes from the parameters.
    var targetId by rememberSaveable { mutableStateOf("") }

    // Refresh is disabled while loading, so onRefresh cannot be raised again until the caller
    // clears loading. The icons and the field label come from ContactsScreenSingletons.
    AppScaffold(
        title = stringResource(R.string.contacts_title),
        modifier = modifier,
        subtitle = stringResource(R.string.contacts_subtitle),
        actions = {
            IconButton(
                onClick = onRefresh,
                enabled = !loading,
                modifier = Modifier.testTag("contacts-refresh"),
            ) {
                ContactsScreenSingletons.refreshIcon()
            }
            IconButton(onClick = onBack, modifier = Modifier.testTag("contacts-back")) {
                ContactsScreenSingletons.backIcon()
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The field is disabled while loading, which stops edits to the draft during a
                // request.
                OutlinedTextField(
                    value = targetId,
                    onValueChange = { targetId = it },
                    enabled = !loading,
                    label = ContactsScreenSingletons.lookupLabel,
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("contacts-lookup-input"),
                )
                // The raw text goes to onAddContact and the field is cleared at once, without
                // waiting for a result. Trimming is only used to enable the button: "  42 " sends
                // "  42 ", while "   " keeps the button disabled.
                IconButton(
                    onClick = {
                        onAddContact(targetId)
                        targetId = ""
                    },
                    enabled = !loading && targetId.trim().isNotEmpty(),
                    modifier = Modifier.testTag("contacts-add-submit"),
                ) {
                    ContactsScreenSingletons.addContactIcon()
                }
            }
            // Feedback is shown whenever it is non-null, so an empty string still takes up a Text
            // slot.
            feedback?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.testTag("contacts-feedback"),
                )
            }
            // The loading message takes precedence over the empty message. The list below is still
            // drawn while loading, so contacts already shown stay visible.
            if (loading) {
                Text(
                    text = stringResource(R.string.contacts_loading),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("contacts-loading"),
                )
            } else if (contacts.isEmpty()) {
                Text(
                    text = stringResource(R.string.contacts_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("contacts-empty"),
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by userId, so Compose keeps each row's state tied to its contact.
                // LazyColumn rejects duplicate keys, so contacts must not repeat a userId.
                items(contacts, key = { it.userId }) { contact ->
                    ContactRow(
                        contact = contact,
                        avatarImages = avatarImages,
                        onStartChat = onStartChat,
                        onRemoveContact = onRemoveContact,
                        onLoadAvatar = onLoadAvatar,
                    )
                }
            }
        }
    }
}

@Composable
private fun ContactRow(
    contact: ContactEntry,
    avatarImages: Map<String, AvatarBinary>,
    onStartChat: (String) -> Unit,
    onRemoveContact: (String) -> Unit,
    onLoadAvatar: (ContactEntry) -> Unit,
) {
    // avatarKey is null when the contact has no non-blank avatarUrl. In that case avatar is also
    // null and no load is requested.
    val avatarKey = avatarCacheKey(contact)
    val avatar = avatarKey?.let { avatarImages[it] }
    // Ask for the avatar when the contact has one that is not cached yet.
    LaunchedEffect(avatarKey, avatar?.key) {
        // The effect restarts when avatarKey or the cached entry's key changes. Once an image
        // arrives it runs again but does nothing. If the entry later leaves the map, avatar?.key
        // becomes null and the load is requested again.
        if (avatarKey != null && avatar == null) {
            onLoadAvatar(contact)
        }
    }

    // The minimum height of 72dp keeps rows a steady size when the status line is missing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .testTag("contact-row-${contact.userId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // A blank or whitespace-only name falls back to the unknown-user string. The same
            // label feeds both the avatar and the title, so they always agree.
            val displayName = contact.displayName.ifBlank { stringResource(R.string.common_unknown_user) }
            AvatarImage(
                label = displayName,
                binary = avatar,
                testTag = "contact-avatar-${contact.userId}",
                size = 48.dp,
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = contact.secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status line is skipped only when the status is empty; whitespace-only text
                // still renders a line.
                if (contact.statusText.isNotEmpty()) {
                    Text(
                        text = contact.statusText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Starting a chat and removing a contact both pass only the userId. Removal goes
            // straight to onRemoveContact with no confirmation step on this screen.
            IconButton(
                onClick = { onStartChat(contact.userId) },
                modifier = Modifier.testTag("start-contact-chat-${contact.userId}"),
            ) {
                ContactsScreenSingletons.startChatIcon()
            }
            IconButton(
                onClick = { onRemoveContact(contact.userId) },
                modifier = Modifier.testTag("remove-contact-${contact.userId}"),
            ) {
                ContactsScreenSingletons.removeContactIcon()
            }
        }
    }
}

/**
 * Always passes a null avatar, so AvatarImage draws from the label alone.
 */
@Composable
fun AvatarInitials(label: String) {
    AvatarImage(label = label, binary = null)
}

/**
 * avatarUrl only serves as a presence check, because the key comes from userId alone. An avatarUrl
 * of null, "" or "  " gives null, while a changed URL for the same user keeps the same key.
 */
private fun avatarCacheKey(contact: ContactEntry): String? =
    contact.avatarUrl?.takeIf { it.isNotBlank() }?.let { publicProfileAvatarKey(contact.userId) }
