/*
 * Keeps the contact list fetched through a gateway and mirrors it as JSON in an optional local
 * binary cache, keyed by an account cache scope. Every load, add or remove rechecks the scope with
 * requireCurrent before and after its gateway and cache steps. One lock guards both cache access
 * and a revision counter. Add and remove bump the counter, so a list load that started earlier
 * skips its now-stale write.
 */
package net.dalritec.android.feature.contacts

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.captureAccountCacheScope
import net.dalritec.android.core.model.ContactSummaryDto
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.feature.conversations.mapConversationError
import net.dalritec.android.feature.conversations.requireCanonicalUserId

class ContactsRepository internal constructor(
    private val gateway: ContactsGateway,
    private val binaryCache: LocalBinaryCache? = null,
    private val accessTokenProvider: (() -> String?)? = null,
    private val sessionGeneration: (() -> Long)? = null,
    private val readSessionState: (() -> SessionState?)? = null,
) {
    /**
     * ignoreUnknownKeys lets cached JSON that holds extra fields still decode instead of being
     * treated as a miss.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val cacheLock = Any()
    /**
     * Incremented under cacheLock by every add or remove, even when nothing is written to the
     * cache.
     */
    private var cacheRevision = 0L

    internal fun captureScope(): AccountCacheScope = captureAccountCacheScope(
        cacheOwnerId = { "" },
        accessTokenProvider = accessTokenProvider,
        sessionGeneration = sessionGeneration,
        readSessionState = readSessionState,
    )

    /**
     * Returns null when the owner id is empty, there is no cache, the entry is missing or decoding
     * fails.
     */
    internal fun loadCachedContacts(scope: AccountCacheScope): List<ContactEntry>? {
        scope.requireCurrent()
        if (scope.ownerId.isEmpty()) return null
        return synchronized(cacheLock) { readOwnedCache(scope) }.also { scope.requireCurrent() }
    }

    fun listContacts(): List<ContactEntry> = listContacts(captureScope())

    internal fun listContacts(scope: AccountCacheScope): List<ContactEntry> {
        scope.requireCurrent()
        // Snapshot taken before the network call. Example: if addContact runs during the call, the
        // revision goes from 0 to 1, this load sees 0 ≠ 1 and leaves the newer cache alone.
        val startedRevision = synchronized(cacheLock) { cacheRevision }
        val entries = gateway.listContacts(scope::requireAccessToken).map { it.toContactEntry() }.sortedContacts()
        scope.requireCurrent()
        if (scope.ownerId.isNotEmpty()) {
            synchronized(cacheLock) {
                scope.requireCurrent()
                // Skip the write when an add or remove changed the cache while the list was loading.
                if (startedRevision == cacheRevision) {
                    writeOwnedCache(scope, entries)
                }
            }
        }
        scope.requireCurrent()
        return entries
    }

    /**
     * Every Throwable, including scope check failures, becomes Failed through
     * mapConversationError, so callers never see an exception.
     */
    internal fun addContact(userId: String, requestScope: AccountCacheScope? = null): ContactActionResult = try {
        val scope = requestScope ?: captureScope()
        scope.requireCurrent()
        val entry = gateway.addContact(userId.requireCanonicalUserId(), scope::requireAccessToken).toContactEntry()
        // Dropping any entry with the same userId before appending keeps one entry per user, then
        // the list is sorted again.
        updateCachedContacts(scope) { current -> (current.filterNot { it.userId == entry.userId } + entry).sortedContacts() }
        ContactActionResult.Added(entry)
    } catch (cause: Throwable) {
        ContactActionResult.Failed(mapConversationError(cause))
    }

    internal fun removeContact(userId: String, requestScope: AccountCacheScope? = null): ContactActionResult = try {
        val scope = requestScope ?: captureScope()
        scope.requireCurrent()
        val canonicalUserId = userId.requireCanonicalUserId()
        gateway.removeContact(canonicalUserId, scope::requireAccessToken)
        updateCachedContacts(scope) { it.filterNot { entry -> entry.userId == canonicalUserId } }
        ContactActionResult.Removed(canonicalUserId)
    } catch (cause: Throwable) {
        ContactActionResult.Failed(mapConversationError(cause))
    }

    private fun updateCachedContacts(
        scope: AccountCacheScope,
        update: (List<ContactEntry>) -> List<ContactEntry>,
    ) {
        synchronized(cacheLock) {
            scope.requireCurrent()
            // Bumped before the owner and cache checks, so even a skipped update invalidates list
            // loads that are still running.
            cacheRevision += 1
            if (scope.ownerId.isEmpty()) return
            // With no cached list there is nothing to patch, so no one-entry cache is created from
            // a single add.
            val current = readOwnedCache(scope) ?: return
            writeOwnedCache(scope, update(current))
            scope.requireCurrent()
        }
    }

    /**
     * runCatching turns read or JSON errors into null, which callers treat like a cache miss.
     */
    private fun readOwnedCache(scope: AccountCacheScope): List<ContactEntry>? = runCatching {
        binaryCache?.read(scope.key(CONTACT_CACHE_KIND, CONTACT_CACHE_DIMENSION))?.bytes?.decodeToString()
            ?.let { json.decodeFromString<List<ContactEntry>>(it) }
    }.getOrNull()

    private fun writeOwnedCache(scope: AccountCacheScope, contacts: List<ContactEntry>) {
        // Write failures are swallowed. The cache is also given the scope check to run before it
        // publishes.
        runCatching {
            binaryCache?.write(
                key = scope.key(CONTACT_CACHE_KIND, CONTACT_CACHE_DIMENSION),
                bytes = json.encodeToString(contacts).encodeToByteArray(),
                mimeType = "application/vnd.sample.contacts+json",
                validatePublication = scope::requireCurrent,
            )
        }
    }

    private fun ContactSummaryDto.toContactEntry(): ContactEntry {
        val safeUserId = userId.trim()
        // Labels equal to the user id are blanked. Example: userId "u1", displayName "u1",
        // nickname " Ann ", username "ann_k" gives display name "Ann" and secondary label "ann_k".
        val safeDisplayName = displayName.trim().takeUnless { it == safeUserId }.orEmpty()
        val safeNickname = nickname.orEmpty().trim().takeUnless { it == safeUserId }.orEmpty()
        // Usernames that fail isSafePublicUsernameAlias are blanked as well.
        val safeUsername = username.orEmpty().trim().takeUnless { it == safeUserId || !isSafePublicUsernameAlias(it) }.orEmpty()
        return ContactEntry(
            userId = safeUserId,
            displayName = safeDisplayName.ifEmpty { safeNickname }.ifEmpty { safeUsername },
            // First non-empty label that differs from the chosen display name.
            secondaryLabel = listOf(safeDisplayName, safeNickname, safeUsername).firstNotNullOfOrNull { label ->
                label.takeIf { it.isNotEmpty() && it != safeDisplayName.ifEmpty { safeNickname }.ifEmpty { safeUsername } }
            }.orEmpty(),
            statusText = statusText.orEmpty().trim(),
            avatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = createdAt.trim(),
        )
    }

    private companion object {
        const val CONTACT_CACHE_KIND = "contacts"
        const val CONTACT_CACHE_DIMENSION = "list"
    }
}

/**
 * false sorts before true, so entries with blank display names go last. Ties fall through to
 * case-insensitive labels and then the exact userId.
 */
fun List<ContactEntry>.sortedContacts(): List<ContactEntry> = sortedWith(
    compareBy<ContactEntry> { it.displayName.isBlank() }
        .thenBy { it.displayName.lowercase() }
        .thenBy { it.secondaryLabel.lowercase() }
        .thenBy { it.userId },
)

fun isSafePublicUsernameAlias(value: String): Boolean {
    val trimmed = value.trim()
    // Reject values that look like e-mail addresses, phone numbers or paths.
    if (trimmed.isEmpty() || trimmed.contains("@") || trimmed.startsWith("+") || trimmed.contains(Regex("""\s|[/\\]"""))) return false
    // Rejects digit-led strings made only of digits, dots, parentheses, underscores or hyphens:
    // "555-0100" fails, "a555" passes.
    return !trimmed.matches(Regex("""^\d[\d.()_-]*$"""))
}
