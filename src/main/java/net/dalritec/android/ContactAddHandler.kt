/*
 * Adds a contact on the IO dispatcher and merges the returned entry into the Compose contact list.
 * The session generation and the current login are checked both before the repository call and
 * after it returns, so a logout or account switch in between leaves the UI state alone. Only an
 * Added or Failed result changes what the user sees.
 */
package net.dalritec.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.contacts.ContactActionResult
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.contacts.sortedContacts

internal suspend fun handleContactAdd(
    generation: Long,
    appGraph: AndroidAppGraph,
    expected: LoginUiState,
    context: Context,
    userId: String,
    loginViewModel: LoginViewModel,
    contacts: MutableState<List<ContactEntry>>,
    contactsFeedback: MutableState<String?>
) {
    val result = withContext(Dispatchers.IO) {
        // If capturing the request scope throws, the block yields null and the handler returns
        // without showing any feedback.
        val scope = runCatching { appGraph.contactsRepository.captureScope() }.getOrNull() ?: return@withContext null
        if (generation != appGraph.sessionGeneration() || !isCurrentLogin(loginViewModel, appGraph, expected)) {
            return@withContext null
        }
        appGraph.contactsRepository.addContact(
            userId = userId,
            requestScope = scope
        )
    }
    // Ignore the result if the session changed while the request was running.
    if (result == null || generation != appGraph.sessionGeneration() || !isCurrentLogin(loginViewModel, appGraph, expected)) {
        return
    }
    when (result) {
        is ContactActionResult.Added -> {
            // Any entry with the same userId is dropped before the returned one is appended, so a
            // repeated add replaces it: [A, B] plus a returned B becomes [A, B'], then re-sorted.
            contacts.value =
                (contacts.value
                    .filterNot { contact -> contact.userId == result.contact.userId } + result.contact).sortedContacts()
            contactsFeedback.value = context.getString(R.string.contacts_added)
        }

        is ContactActionResult.Removed -> Unit
        is ContactActionResult.Failed -> {
            contactsFeedback.value = context.getString(R.string.conversation_action_failed)
        }
    }
}
