/*
 * Builds the form for starting a conversation in one of four modes, and hands the trimmed input to
 * the callback for that mode. The draft fields live in saveable Compose state inside a key block,
 * so they are reset whenever the user, epoch or session changes. Each recomposition re-derives the
 * name, description and participant checks from that state, and the result enables or disables the
 * submit button. Group participants come from two sources, a contact picker and a typed identifier
 * field, and are merged before submit. Channel participants come only from one typed field. A
 * custom Saver flattens the picked contacts so they survive saved-state restoration.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.dalritec.android.R
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.feature.contacts.ContactEntry

// Maximum length kept for the name and nickname fields when the draft is saved.
private const val MaxSavedGroupContactFieldLength = 128

/**
 * Saves each contact as three consecutive strings: userId, then name and nickname each cut to 128
 * characters. Two contacts therefore become six values, and restore splits them back into two
 * contacts. An empty list saves and restores as empty.
 */
private val groupContactDraftSaver: Saver<List<SelectedGroupContact>, Any> = listSaver(
    save = { contacts ->
        contacts.flatMap { contact ->
            listOf(
                contact.userId,
                contact.label.name.take(MaxSavedGroupContactFieldLength),
                contact.label.nickname.take(MaxSavedGroupContactFieldLength),
            )
        }
    },
    restore = { values ->
        // The flat list's length must be a multiple of three, otherwise nothing is restored.
        if (values.size % 3 != 0) null
        else values.chunked(3).map {
            // The positions 0, 1 and 2 must match the order written by save above.
            SelectedGroupContact(userId = it[0] as String, label = ParticipantLabel(name = it[1] as String, nickname = it[2] as String))
        }
    },
)

/**
 * Hosts all form state and validation. Parents keep only busy and feedback, and receive results
 * through the four create callbacks.
 */
@Composable
fun CreateConversationScreen(
    mode: CreateConversationMode,
    busy: Boolean,
    feedback: String?,
    onBack: () -> Unit,
    onCreateDirect: (String) -> Unit,
    onCreateSecret: (String) -> Unit,
    onCreateGroup: (name: String, description: String, participantIdentifiers: List<String>) -> Unit,
    onCreateChannel: (name: String, description: String, subscriberIdentifiers: List<String>) -> Unit,
    actorUserId: String,
    epoch: Long,
    sessionKey: String?,
    loadGroupContacts: () -> List<ContactEntry>,
    modifier: Modifier = Modifier,
) {
    // All screen-local state is keyed by user, epoch and session.
    key(actorUserId, epoch, sessionKey) {
        // Passing mode as an input to rememberSaveable re-initialises the selection whenever the
        // caller supplies a different mode. Otherwise the user's last choice is kept.
        var selectedMode by rememberSaveable(mode) { mutableStateOf(mode) }
        var directName by rememberSaveable { mutableStateOf("") }
        var groupName by rememberSaveable { mutableStateOf("") }
        var groupDescription by rememberSaveable { mutableStateOf("") }
        var participants by rememberSaveable { mutableStateOf("") }
        // Uses the flattening saver because a list of SelectedGroupContact has no built-in saved
        // form.
        var groupContacts by rememberSaveable(stateSaver = groupContactDraftSaver) { mutableStateOf(emptyList<SelectedGroupContact>()) }
        // Uses plain remember rather than rememberSaveable, so after saved state is restored the
        // picker starts closed.
        var showContactPicker by remember { mutableStateOf(false) }
        var showIdentifiers by rememberSaveable { mutableStateOf(false) }
        var identifiers by rememberSaveable { mutableStateOf("") }

        // Channel counts as group mode, so it shares the name, description and participant rules.
        val isGroupMode = selectedMode == CreateConversationMode.Group || selectedMode == CreateConversationMode.Channel
        val normalizedGroupName = groupName.trim()
        // The check runs on the trimmed name, so " team " passes and "my team" is flagged. An
        // empty name is never flagged here.
        val nameHasWhitespace = isGroupMode && normalizedGroupName.isNotEmpty() && Regex("\\s").containsMatchIn(normalizedGroupName)
        // A group or channel name must be 1 to 32 characters with no whitespace. Direct and Secret
        // modes always pass this check.
        val nameValid = !isGroupMode || (normalizedGroupName.isNotEmpty() && !nameHasWhitespace && normalizedGroupName.length <= 32)
        // Length is measured after trimming, but line breaks are searched in the raw text. A
        // trailing newline therefore still fails the check.
        val descriptionValid = groupDescription.trim().length <= 280 && '\n' !in groupDescription && '\r' !in groupDescription
        // For example, picked contacts a and b plus typed "b, c" give [a, b, c]. Channel, Direct
        // and Secret all parse the participants field, which only Channel displays.
        val participantIdentifiers = when (selectedMode) {
            // Group mode merges the selected contacts with the identifiers typed by hand.
            CreateConversationMode.Group -> (groupContacts.map { it.userId } + identifiers.toUserIdList()).distinct()
            else -> participants.toUserIdList()
        }
        // Group and Channel need at least one identifier after parsing and de-duplication.
        val participantsValid = !isGroupMode || participantIdentifiers.isNotEmpty()
        // Any busy state disables submit. Direct and Secret only need a peer name that is not
        // blank.
        val canSubmit = !busy && if (isGroupMode) {
            nameValid && descriptionValid && participantsValid
        } else {
            directName.trim().isNotEmpty()
        }

        // The subtitle reuses the mode title, so it follows the selected mode button.
        AppScaffold(
            title = stringResource(R.string.create_conversation_title),
            modifier = modifier,
            subtitle = stringResource(selectedMode.titleStringRes),
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("create-back"),
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back)) }
            },
        ) {
            // The column scrolls because the group form, with its extra fields and feedback, can
            // be taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The four modes are laid out two buttons a row, each button half the width.
                    for (row in CreateConversationMode.entries.chunked(2)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (modeOption in row) {
                                // Equal weight gives each button half the row.
                                CreateModeButton(
                                    modifier = Modifier.weight(1f),
                                    mode = modeOption,
                                    selected = selectedMode == modeOption,
                                    busy = busy,
                                    onClick = { selectedMode = modeOption },
                                )
                            }
                            // Pads a row that holds only one button, so that button stays half
                            // width instead of stretching.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                // Group and Channel share the name and description fields. Direct and Secret share
                // the single peer field.
                if (isGroupMode) {
                    // Only the whitespace rule shows an error. An empty name or one longer than 32
                    // characters just disables submit.
                    OutlinedTextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(stringResource(R.string.create_name_label)) },
                        isError = nameHasWhitespace,
                        supportingText = {
                            if (nameHasWhitespace) {
                                Text(stringResource(R.string.create_name_one_word_error))
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create-name"),
                    )
                    // The hint text always shows, and the error state marks any over-length or
                    // multi-line description.
                    OutlinedTextField(
                        value = groupDescription,
                        onValueChange = { groupDescription = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(stringResource(R.string.create_description_label)) },
                        isError = !descriptionValid,
                        supportingText = { Text(stringResource(R.string.create_description_hint)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create-description"),
                    )
                    // Only Group offers the contact picker and the optional identifier field.
                    // Channel falls through to a single participants field.
                    if (selectedMode == CreateConversationMode.Group) {
                        OutlinedButton(
                            onClick = { showContactPicker = true },
                            enabled = !busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("create-group-contacts"),
                        ) { Text(stringResource(R.string.group_add_from_contacts)) }
                        // Each contact shows as its name, with the nickname in parentheses when
                        // present. For example, name "Ana" with nickname "ak" reads "Ana (ak)",
                        // and an empty name shows the unavailable text. The list is clipped to two
                        // lines.
                        if (groupContacts.isNotEmpty()) {
                            val unavailable = stringResource(R.string.group_name_unavailable)
                            Text(
                                text = groupContacts.joinToString { c ->
                                    val name = c.label.name.ifEmpty { unavailable }
                                    if (c.label.nickname.isEmpty()) name else "$name (${c.label.nickname})"
                                },
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else if (!participantsValid) {
                            Text(text = stringResource(R.string.create_group_participants_required), style = MaterialTheme.typography.bodySmall)
                        }
                        // Once revealed, the identifier field stays visible until the keyed state
                        // resets.
                        if (showIdentifiers) {
                            OutlinedTextField(
                                value = identifiers,
                                onValueChange = { identifiers = it },
                                enabled = !busy,
                                singleLine = true,
                                label = { Text(stringResource(R.string.create_participants_label)) },
                                supportingText = { Text(stringResource(R.string.create_participants_hint)) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("create-group-identifiers"),
                            )
                        } else {
                            TextButton(
                                onClick = { showIdentifiers = true },
                                enabled = !busy,
                                modifier = Modifier.testTag("create-group-add-by-identifier"),
                            ) { Text(stringResource(R.string.group_add_by_identifier)) }
                        }
                    } else {
                        // For Channel, the field turns to an error with the required message when
                        // it parses to no identifiers.
                        OutlinedTextField(
                            value = participants,
                            onValueChange = { participants = it },
                            enabled = !busy,
                            singleLine = true,
                            label = { Text(stringResource(R.string.create_participants_label)) },
                            isError = !participantsValid,
                            supportingText = {
                                Text(
                                    text = if (participantsValid) {
                                        stringResource(R.string.create_participants_hint)
                                    } else {
                                        stringResource(R.string.create_channel_participants_required)
                                    },
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("create-participants"),
                        )
                    }
                } else {
                    // Direct and Secret both edit directName, so switching between them keeps the
                    // typed peer.
                    OutlinedTextField(
                        value = directName,
                        onValueChange = { directName = it },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text(stringResource(R.string.create_peer_label)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("create-peer"),
                    )
                }

                // Feedback comes from the caller and appears only when it is not null.
                feedback?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.testTag("create-feedback"),
                    )
                }

                // Each branch trims its strings before the callback. Group and Channel send the
                // identifier list already computed for validation, so what is sent matches what
                // enabled the button.
                Button(
                    onClick = {
                        when (selectedMode) {
                            CreateConversationMode.Direct -> onCreateDirect(directName.trim())
                            CreateConversationMode.Secret -> onCreateSecret(directName.trim())
                           CreateConversationMode.Group ->
                                onCreateGroup(groupName.trim(), groupDescription.trim(), participantIdentifiers)
                           CreateConversationMode.Channel ->
                                onCreateChannel(groupName.trim(), groupDescription.trim(), participantIdentifiers)
                        }
                    },
                    enabled = canSubmit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .testTag("create-submit"),
                ) { Text(stringResource(R.string.create_submit)) }
            }
        }

        // Leaving Group mode hides the picker without clearing the flag, so returning to Group
        // shows it again. The acting user is passed as the only excluded id.
        if (showContactPicker && selectedMode == CreateConversationMode.Group) {
            GroupContactPicker(
                loadContacts = loadGroupContacts,
                excludedUserIds = setOf(actorUserId),
                multiple = true,
                initialSelectedIds = groupContacts.map { it.userId }.toSet(),
                onDismiss = { showContactPicker = false },
                onConfirm = { selected ->
                    groupContacts = selected.map { SelectedGroupContact(it.userId, it.participantLabel()) }
                    showContactPicker = false
                },
            )
        }
    }
}

/**
 * Marks the selected mode with a filled button and the others with outlined buttons. All of them
 * are disabled while busy, and labels are kept to one line.
 */
@Composable
private fun CreateModeButton(
    modifier: Modifier,
    mode: CreateConversationMode,
    selected: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val label = stringResource(mode.titleStringRes)
    if (selected) {
        Button(
            onClick = onClick,
            enabled = !busy,
            modifier = modifier,
        ) {
            Text(label, maxLines = 1)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            enabled = !busy,
            modifier = modifier,
        ) {
            Text(label, maxLines = 1)
        }
    }
}

/**
 * Supplies the title both for the mode buttons and for the scaffold subtitle. The when has no else
 * branch, so every mode must map to a resource.
 */
private val CreateConversationMode.titleStringRes: Int
    get() = when (this) {
        CreateConversationMode.Direct -> R.string.create_mode_direct
        CreateConversationMode.Secret -> R.string.create_mode_secret
        CreateConversationMode.Group -> R.string.create_mode_group
        CreateConversationMode.Channel -> R.string.create_mode_channel
    }

/**
 * Splits on commas, spaces, newlines and tabs, drops empty pieces, and removes duplicates while
 * keeping the first occurrence. For example, "a, b  a\tc" gives [a, b, c], and an empty string
 * gives an empty list.
 */
private fun String.toUserIdList(): List<String> = this
    .split(',', ' ', '\n', '\t')
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinct()
