/*
 * Removes a contact on the IO dispatcher and then drops it from the Compose contact list. The
 * session generation and login are checked before and after the call, so a stale result after a
 * session change is discarded. A throwing captureScope ends the handler with no feedback.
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

internal suspend fun handleContactRemove(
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
        val scope = runCatching { appGraph.contactsRepository.captureScope() }.getOrNull() ?: return@withContext null
        if (generation != appGraph.sessionGeneration() || !isCurrentLogin(loginViewModel, appGraph, expected)) {
            return@withContext null
        }
        appGraph.contactsRepository.removeContact(
            userId = userId,
            requestScope = scope
        )
    }
    // Ignore the result if the session changed while the request was running.
    if (result == null || generation != appGraph.sessionGeneration() || !isCurrentLogin(loginViewModel, appGraph, expected)) {
        return
    }
    if (result is ContactActionResult.Removed) {
        // The filter uses the userId argument, not data from the result, so every entry with that
        // id is removed.
        contacts.value = contacts.value.filterNot { contact -> contact.userId == userId }
        contactsFeedback.value = context.getString(R.string.contacts_removed)
    } else {
        contactsFeedback.value = context.getString(R.string.conversation_action_failed)
    }
}
