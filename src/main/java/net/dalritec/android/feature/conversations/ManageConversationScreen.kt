/*
 * Renders a management screen for one conversation, made of lifecycle buttons, a feedback line,
 * group-only entry points, a member-add input row and a list of member rows, all driven by state
 * and callbacks from the caller. Only two flags are held locally: whether the contact picker is
 * open and whether the identifier input has been revealed. Permission is worked out once per
 * composition into canManage. Groups ask the conversation about the current user, other kinds use
 * canManageLifecycle, and that single flag gates every control that changes anything. Adding from
 * contacts and adding by typed identifier both end in the same onAddParticipant callback.
 */
package net.dalritec.android.feature.conversations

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.dalritec.android.R
import net.dalritec.android.core.model.ConversationMembershipDto
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.feature.contacts.ContactEntry

/**
 * memberInput is hoisted, so typing only shows up if the caller feeds onMemberInputChange values
 * back in. Nothing here clears it after an add. A null contacts lambda hides both the contacts
 * button and the picker overlay. The default readParticipantLabel yields a blank ParticipantLabel
 * for every member.
 */
@Composable
fun ManageConversationScreen(
    conversation: ConversationListItem,
    loading: Boolean,
    feedback: String?,
    memberInput: String,
    onMemberInputChange: (String) -> Unit,
    onAddParticipant: (String) -> Unit,
    onRemoveParticipant: (String) -> Unit,
    onCloseConversation: () -> Unit,
    onRemoveConversation: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    currentUserId: String = "",
    contacts: (() -> List<ContactEntry>)? = null,
    readParticipantLabel: (String) -> ParticipantLabel = { ParticipantLabel() },
    onRetry: (() -> Unit)? = null,
) {
    // Set to true by the contacts button and back to false on both dismiss and confirm of the
    // picker.
    var showContactPicker by remember { mutableStateOf(false) }
    // Nothing in this screen sets this back to false, so once revealed the identifier row stays
    // for as long as this state is remembered.
    var identifierInputShown by remember { mutableStateOf(false) }

    // Group conversations use a membership-based role check instead of canManageLifecycle.
    val isGroup = conversation.kind == ConversationKind.Group
    // This one value decides the lifecycle buttons, the group add entry points, whether the input
    // and add button are enabled, and whether each member row gets a remove button.
    val canManage = if (isGroup) {
        conversation.canManageGroupMembers(currentUserId)
    } else {
        conversation.canManageLifecycle
    }

    AppScaffold(
        title = stringResource(R.string.manage_conversation_title),
        subtitle = conversation.title,
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.testTag("manage-back")) {
                ManageConversationScreenSlots.backIcon()
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // --- Lifecycle actions (only when the user can manage the conversation) ---
            if (canManage) {
                // Both buttons use weight(1f), so they split the row evenly. They stay disabled
                // while loading is true, so neither can be tapped again until the caller clears
                // it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onCloseConversation,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .testTag("manage-close"),
                        enabled = !loading,
                    ) { Text(stringResource(R.string.manage_close)) }
                    Button(
                        onClick = onRemoveConversation,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .testTag("manage-remove"),
                        enabled = !loading,
                    ) { Text(stringResource(R.string.manage_remove)) }
                }
            }

            // --- Feedback line ---
            if (feedback != null) {
                // The text is shown verbatim whenever it is non-null, so an empty string still
                // takes a row in the column.
                Text(
                    text = feedback,
                    modifier = Modifier.testTag("manage-feedback"),
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // --- Group-only controls ---
            if (isGroup) {
                // The spinner appears only in the group layout; for other kinds, loading shows
                // only through disabled controls.
                if (loading) CircularProgressIndicator()

                // Retry, shown whenever a handler is supplied.
                if (onRetry != null) {
                    // Unlike the add controls, retry is not gated by canManage, so any viewer sees
                    // it when a handler is passed.
                    TextButton(
                        onClick = onRetry,
                        enabled = !loading,
                    ) {
                        Text(stringResource(R.string.group_retry))
                    }
                }

                // Admin-only: contacts picker entry point
                if (canManage) {
                    if (contacts != null) {
                        // Requires both canManage and a contacts source; the overlay below checks
                        // the same conditions again before opening.
                        OutlinedButton(
                            onClick = { showContactPicker = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("manage-add-from-contacts"),
                            enabled = !loading,
                        ) {
                            Text(stringResource(R.string.group_add_from_contacts))
                        }
                    }

                    // Advanced: identifier-based add (progressive disclosure)
                    if (!identifierInputShown) {
                        // Tapping hides this button and reveals the input row below, because the
                        // row's condition turns true.
                        TextButton(
                            onClick = { identifierInputShown = true },
                            modifier = Modifier.testTag("manage-group-add-by-identifier"),
                            enabled = !loading,
                        ) {
                            Text(stringResource(R.string.group_add_by_identifier))
                        }
                    }
                }
            }

            // --- Member add input row (direct conversations always; groups only when showing identifier mode) ---
            if (!isGroup || (canManage && identifierInputShown)) {
                // Direct conversations always get this row, even without permission, where the
                // field and button render disabled. For example, a non-group conversation with
                // canManageLifecycle false shows a greyed input.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = memberInput,
                        onValueChange = onMemberInputChange,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("manage-member-input"),
                        enabled = !loading && canManage,
                        singleLine = true,
                        label = { Text(stringResource(R.string.manage_member_label)) },
                    )
                    // The value is trimmed on send and for enablement: "  " keeps the button
                    // disabled, while " bob " sends "bob".
                    IconButton(
                        onClick = { onAddParticipant(memberInput.trim()) },
                        modifier = Modifier.testTag("manage-add-member"),
                        enabled = !loading && canManage && memberInput.trim().isNotEmpty(),
                    ) {
                        ManageConversationScreenSlots.addMemberIcon()
                    }
                }
            }

            // --- Members list ---
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by userId, and LazyColumn rejects duplicate keys, so memberships
                // must not repeat a userId.
                items(conversation.memberships, key = { it.userId }) { membership ->
                    MembershipRow(
                        membership = membership,
                        readParticipantLabel = readParticipantLabel,
                        canManage = canManage,
                        loading = loading,
                        onRemoveParticipant = onRemoveParticipant,
                    )
                }
            }
        }
    }

    // --- Contact picker overlay ---
    if (showContactPicker && canManage && !loading && contacts != null) {
        // The picker excludes the current user and every existing member; the set collapses any
        // overlap between them.
        val excluded = buildSet {
            add(currentUserId)
            conversation.memberships.forEach { add(it.userId) }
        }
        // Only a selection of exactly one contact is added. Confirming with none or several closes
        // the picker without calling onAddParticipant.
        GroupContactPicker(
            contacts,
            excluded,
            false,
            onDismiss = { showContactPicker = false },
            onConfirm = { selected ->
                showContactPicker = false
                selected.singleOrNull()?.let { onAddParticipant(it.userId) }
            },
        )
    }
}

/**
 * Shows one member with a label resolved in the background, the raw role string, and a remove
 * button when the viewer can manage.
 */
@Composable
private fun MembershipRow(
    membership: ConversationMembershipDto,
    readParticipantLabel: (String) -> ParticipantLabel,
    canManage: Boolean,
    loading: Boolean,
    onRemoveParticipant: (String) -> Unit,
) {
    val userId = membership.userId
    // Keying on both userId and the resolver resets the label to blank when either changes. A new
    // lambda instance on each parent recomposition therefore blanks the label and restarts the
    // lookup.
    var label by remember(userId, readParticipantLabel) { mutableStateOf(ParticipantLabel()) }
    LaunchedEffect(userId, readParticipantLabel) {
        // The resolver runs on the IO dispatcher, so it may block. The effect is cancelled when
        // its keys change or the row leaves composition, and a cancelled lookup never assigns its
        // result.
        label = withContext(Dispatchers.IO) { readParticipantLabel(membership.userId) }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .testTag("manage-member"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                ParticipantLabelText(label)
                // The role is printed as stored, on one line, with an ellipsis when it is too
                // long.
                Text(
                    text = membership.role,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (canManage) {
                // The shown code does not exclude the current user, so a manager also gets a
                // remove button on their own row. Removal fires at once with the member's userId,
                // with no confirmation step here.
                IconButton(
                    onClick = { onRemoveParticipant(membership.userId) },
                    modifier = Modifier.testTag("manage-remove-member"),
                    enabled = !loading,
                ) {
                    ManageConversationScreenSlots.removeMemberIcon()
                }
            }
        }
    }
}
