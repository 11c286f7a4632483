/*
 * Shows a dialog that loads contacts on the IO dispatcher, lets the user search them and pick one
 * (single mode) or up to a capped number (multiple mode), and passes the chosen entries to
 * onConfirm. The load result decides what the dialog body shows: a spinner while it is null, an
 * error with a retry button on failure, an empty message, or the search field and list. Selection
 * is kept as a set of user ids and turned back into entries only by matching against the eligible
 * list. Retrying clears the result and bumps a counter that keys the loading effect.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.R
import net.dalritec.android.feature.contacts.ContactEntry

@Composable
fun GroupContactPicker(
    loadContacts: () -> List<ContactEntry>,
    excludedUserIds: Set<String>,
    multiple: Boolean,
    initialSelectedIds: Set<String> = emptySet(),
    onDismiss: () -> Unit,
    onConfirm: (List<ContactEntry>) -> Unit,
) {
    // Null means loading; otherwise it holds the success or failure captured by runCatching.
    var result by remember { mutableStateOf<Result<List<ContactEntry>>?>(null) }
    // Seeded from initialSelectedIds only on first composition, because remember has no keys;
    // later changes to that parameter are ignored.
    var selectedIds by remember { mutableStateOf(initialSelectedIds) }
    var query by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    // Keyed on retry, so each increment relaunches the load, and an exception from loadContacts
    // becomes a failure result instead of escaping.
    LaunchedEffect(retry) {
        result = withContext(Dispatchers.IO) { runCatching(loadContacts) }
    }
    // Recomputed only when result or excludedUserIds change; a failed or pending load yields an
    // empty list.
    val eligible = remember(result, excludedUserIds) {
        result?.getOrDefault(emptyList()).orEmpty().eligibleGroupContacts(excludedUserIds)
    }
    // Ids with no eligible entry drop out here, so with initial ids {a, b} and only a eligible,
    // selected has one entry and onConfirm never receives b.
    val selected = eligible.filter { it.userId in selectedIds }
    // Only multiple mode has a cap; once 199 entries are selected, unselected rows are disabled.
    val selectionFull = multiple && selected.size >= MaxGroupContactSelection
    // Matches the trimmed query against name or nickname, case-insensitively; a blank query
    // matches every contact because contains("") is true.
    val filtered = remember(eligible, query) {
        val trimmed = query.trim()
        eligible.filter { contact ->
            val label = contact.participantLabel()
            label.name.contains(trimmed, ignoreCase = true) ||
                label.nickname.contains(trimmed, ignoreCase = true)
        }
    }
    val resources = LocalContext.current.resources

    // Confirm is enabled when something is selected, or in multiple mode after a successful load
    // that started with a preselection, so the user can clear every row and confirm an empty list.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("group-contact-picker"),
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selected) },
                enabled = selected.isNotEmpty() || multiple && result?.isSuccess == true && initialSelectedIds.isNotEmpty(),
                modifier = Modifier.testTag("group-contact-confirm"),
            ) {
                // The confirm label depends on the mode.
                Text(
                    if (multiple) {
                        resources.getString(R.string.group_picker_done)
                    } else {
                        resources.getString(R.string.manage_add_member)
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(resources.getString(R.string.group_picker_cancel))
            }
        },
        title = { Text(resources.getString(R.string.group_choose_contacts)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The null check must come before the failure check, since a pending load has no
                // result to inspect.
                when {
                    result == null -> CircularProgressIndicator()
                    result?.isFailure == true -> {
                        Text(resources.getString(R.string.group_contacts_load_failed))
                        // Clearing result first shows the spinner at once; incrementing retry then
                        // restarts the LaunchedEffect.
                        TextButton(
                            onClick = {
                                result = null
                                retry += 1
                            },
                        ) { Text(resources.getString(R.string.group_retry)) }
                    }
                    // An empty eligible list gets its own message, distinct from the no-match
                    // message shown when only the search filters everything out.
                    eligible.isEmpty() -> Text(resources.getString(R.string.group_contacts_empty))
                    else -> {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it },
                            label = { Text(resources.getString(R.string.group_search_contacts)) },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("group-contact-search"),
                        )
                        // The counter appears only at the cap, for example "199 / 199".
                        if (selectionFull) {
                            Text(
                                text = "${selected.size} / $MaxGroupContactSelection",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (filtered.isEmpty()) {
                            Text(resources.getString(R.string.group_contacts_no_match))
                        } else {
                            // Height is capped at 300dp so a long contact list scrolls inside the
                            // dialog.
                            LazyColumn(
                                modifier = Modifier
                                    .heightIn(max = 300.dp)
                                    .testTag("group-contact-list"),
                            ) {
                                // Keyed by userId so row state follows the contact when the filter
                                // changes.
                                items(filtered, key = { it.userId }) { contact ->
                                    val rowSelected = contact.userId in selectedIds
                                    // Selected rows stay enabled at the cap so they can still be
                                    // deselected.
                                    val enabled = rowSelected || !selectionFull
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 48.dp)
                                            .toggleable(
                                                value = rowSelected,
                                                enabled = enabled,
                                                role = if (multiple) Role.Checkbox else Role.RadioButton,
                                                onValueChange = {
                                                    selectedIds = when {
                                                        // Single mode replaces the whole set with this id,
                                                        // so tapping the already selected row keeps it
                                                        // selected.
                                                        !multiple -> setOf(contact.userId)
                                                        rowSelected -> selectedIds - contact.userId
                                                        // Counts against eligible rather than using
                                                        // selectedIds.size, so preselected ids that are not
                                                        // eligible do not use up the cap; at the cap the set
                                                        // is left unchanged.
                                                        eligible.count { it.userId in selectedIds } <
                                                            MaxGroupContactSelection -> selectedIds + contact.userId
                                                        else -> selectedIds
                                                    }
                                                },
                                            )
                                            .padding(vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        // The Checkbox and RadioButton get null handlers so that
                                        // clicks go only through the row's toggleable, which owns
                                        // the selection logic.
                                        if (multiple) {
                                            Checkbox(
                                                checked = rowSelected,
                                                onCheckedChange = null,
                                                enabled = enabled,
                                            )
                                        } else {
                                            RadioButton(
                                                selected = rowSelected,
                                                onClick = null,
                                            )
                                        }
                                        // The fallback name is taken from the resources already
                                        // read above.
                                        ParticipantLabelText(
                                            contact.participantLabel(),
                                            fallbackName = resources.getString(R.string.group_name_unavailable),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Shows the name, or fallbackName when the name is empty, and adds the nickname in a smaller,
 * muted style only when it is non-empty.
 */
@Composable
fun ParticipantLabelText(
    label: ParticipantLabel,
    fallbackName: String = stringResource(R.string.group_name_unavailable),
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(
            text = label.name.ifEmpty { fallbackName },
            style = MaterialTheme.typography.titleSmall,
        )
        if (label.nickname.isNotEmpty()) {
            Text(
                text = label.nickname,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Upper bound on selections in multiple mode, enforced both by disabling rows and by the check
 * inside the toggle handler.
 */
private const val MaxGroupContactSelection = 199
