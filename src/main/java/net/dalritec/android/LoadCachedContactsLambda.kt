/*
 * Loads cached contacts for the given account scope, returning null instead of throwing when the
 * read fails.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.contacts.ContactEntry

private class LoadCachedContactsLambda(
    private val appGraph: AndroidAppGraph,
    private val scope: AccountCacheScope,
) {
    suspend fun run(): List<ContactEntry>? =
        runCatching { appGraph.contactsRepository.loadCachedContacts(scope) }
            .getOrNull()
}
