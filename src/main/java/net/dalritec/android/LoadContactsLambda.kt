/*
 * Lists contacts for the given account scope and returns any thrown exception as a failed Result
 * instead of rethrowing it.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.contacts.ContactEntry

private class LoadContactsLambda(
    private val appGraph: AndroidAppGraph,
    private val scope: AccountCacheScope,
) {
    suspend fun run(): Result<List<ContactEntry>> =
        runCatching { appGraph.contactsRepository.listContacts(scope) }
}
