/*
 * Shows a screen for managing one group conversation. It loads the group's management view from
 * ConversationRepository on the IO dispatcher, then lets the user add or remove members and close
 * or remove the group. Each action runs through submit, which rejects input while a load is
 * running, calls the repository off the main thread, and then either leaves the screen or calls
 * refresh to reload the member list and pick a feedback message. The Compose state shared by these
 * paths is the loaded item, the loading flag, the feedback string id, the retry flag and the typed
 * member input. Any result that arrives after requestScope stops being current is dropped.
 */
package net.dalritec.android.feature.conversations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.dalritec.android.R
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.contacts.ContactsRepository
import net.dalritec.android.feature.profile.ProfileRepository

@Composable
fun ManageGroupConversation(
    initial: ConversationListItem,
    requestScope: AccountCacheScope,
    conversations: ConversationRepository,
    contacts: ContactsRepository,
    profiles: ProfileRepository,
    onConversationsChanged: () -> Unit,
    onBack: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Stays null until a load succeeds, and while it is null submit blocks every action.
    var current by remember { mutableStateOf<ConversationListItem?>(null) }
    var loading by remember { mutableStateOf(true) }
    var feedbackResource by remember { mutableStateOf<Int?>(null) }
    var canRetry by remember { mutableStateOf(false) }
    var memberInput by remember { mutableStateOf("") }
    // A failed profile lookup falls back to an empty ParticipantLabel, so one unreadable profile
    // still leaves the rest of the member list readable.
    val participantLabel = remember(profiles, requestScope) {
        { userId: String ->
            runCatching { profiles.loadPublicProfile(userId, requestScope)?.participantLabel() }.getOrNull()
                ?: ParticipantLabel()
        }
    }
    suspend fun refresh(
        result: ConversationActionResult? = null,
        changedUserId: String? = null,
        adding: Boolean = false
    ) {
        // Cleared first so that submit rejects actions during the reload.
        current = null
        val loadResult = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    conversations.findGroupForManagement(initial.id, requestScope)
                }
            )
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of showing up as a load
            // failure.
            throw failure
        } catch (failure: Exception) {
            Result.failure(failure)
        }
        // When the scope has changed, nothing is updated and loading stays true.
        if (!requestScope.isCurrent()) return
        val loaded = loadResult.getOrNull()
        // This is true only when the load succeeded and the changed user appears in the reloaded
        // memberships.
        val memberPresent = loaded?.memberships?.any { it.userId == changedUserId } == true
        // The reloaded roster does not yet reflect the membership change that just succeeded.
        val membershipOutdated = result is ConversationActionResult.Opened &&
            changedUserId != null &&
            memberPresent != adding
        val error = (result as? ConversationActionResult.Failed)?.error
        val authorizationError = error == ConversationError.Forbidden || error == ConversationError.Unauthorized
        // A conflict counts as "already added" only when the reloaded list really contains that
        // user.
        val duplicateAttempt = adding && memberPresent &&
            (error == ConversationError.Conflict || error == ConversationError.Duplicate)
        // The order of these branches decides the message: authorization errors win, then load
        // failures, and plain action errors come last.
        feedbackResource = when {
            authorizationError -> R.string.group_operation_forbidden
            loadResult.isFailure -> R.string.group_roster_load_failed
            loaded == null -> R.string.group_roster_unavailable
            duplicateAttempt -> R.string.group_member_already_added
            membershipOutdated -> R.string.group_roster_refresh_needed
            error != null -> R.string.conversation_action_failed
            else -> null
        }
        canRetry = authorizationError || loadResult.isFailure ||
            loaded == null || membershipOutdated
        // An outdated list is hidden, so actions cannot run against it. After an authorization
        // error the lifecycle controls are turned off.
        current = loaded?.takeUnless { membershipOutdated }?.let { loadedItem ->
            if (authorizationError) loadedItem.copy(canManageLifecycle = false) else loadedItem
        }
        loading = false
    }
    fun submit(
        changedParticipantInput: String? = null,
        addingMember: Boolean = false,
        action: (String?) -> ConversationActionResult
    ) {
        // This snapshot is used for the duplicate-member check on the IO thread.
        val ready = current
        if (
            ready == null ||
            loading ||
            !requestScope.isCurrent() ||
            !ready.canManageGroupMembers(requestScope.ownerId)
        ) return
        // The flag is set before the launch, so a second tap is rejected at once.
        loading = true
        feedbackResource = null
        coroutineScope.launch {
            val (targetUserId, result) = withContext(Dispatchers.IO) {
                var preparedUserId = changedParticipantInput
                val preparedResult = try {
                    if (addingMember) {
                        // This turns the typed input into a user id. A null input throws here, and
                        // the catch below turns that into a Failed result.
                        preparedUserId = conversations.resolveGroupParticipant(checkNotNull(preparedUserId), requestScope)
                    }
                    // Adding yourself or an existing member gives Duplicate without calling the
                    // repository.
                    if (addingMember && (
                            preparedUserId == requestScope.ownerId ||
                                ready.memberships.any { it.userId == preparedUserId }
                            )
                    ) {
                        ConversationActionResult.Failed(ConversationError.Duplicate)
                    } else {
                        action(preparedUserId)
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    ConversationActionResult.Failed(mapConversationError(failure))
                }
                preparedUserId to preparedResult
            }
            if (!requestScope.isCurrent()) return@launch
            if (result is ConversationActionResult.Opened) {
                onConversationsChanged()
                // The input box is cleared only if the user has not edited it since submitting.
                if (addingMember && changedParticipantInput == memberInput.trim()) memberInput = ""
                // Closing or removing the group has no target, and removing yourself targets the
                // owner. Both leave the screen without refreshing, so loading stays true.
                if (targetUserId == null || targetUserId == requestScope.ownerId) {
                    onBack()
                    return@launch
                }
            }
            // Failures and changes to other members reload the list, so the feedback reflects
            // server state.
            refresh(result, targetUserId, adding = addingMember)
        }
    }

    // Runs the first load once, when the screen enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Until a load succeeds, the initial item is shown with no members and no lifecycle actions.
    ManageConversationScreen(
        conversation = current ?: initial.copy(canManageLifecycle = false, memberships = emptyList()),
        loading = loading,
        feedback = feedbackResource?.let { stringResource(it) },
        memberInput = memberInput,
        onMemberInputChange = { memberInput = it },
        onAddParticipant = { userId -> submit(userId, true) { targetUserId -> conversations.addGroupMember(initial.id, checkNotNull(targetUserId), requestScope) } },
        onRemoveParticipant = { userId -> submit(userId) { conversations.removeGroupMember(initial.id, userId, requestScope) } },
        onCloseConversation = { submit { conversations.closeGroup(initial.id, requestScope) } },
        onRemoveConversation = { submit { conversations.removeGroup(initial.id, requestScope) } },
        onBack = onBack,
        currentUserId = requestScope.ownerId,
        contacts = { contacts.listContacts(requestScope) },
        readParticipantLabel = participantLabel,
        onRetry = {
            if (!loading && requestScope.isCurrent()) {
                // These are set synchronously, which blocks submit and further retries until
                // refresh finishes.
                loading = true
                feedbackResource = null
                coroutineScope.launch { refresh() }
            }
        }.takeIf { canRetry }
    )
}
