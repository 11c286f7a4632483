package net.dalritec.android.feature.conversations

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.accountCacheKey

internal class ConversationListCache(
    private val binaryCache: LocalBinaryCache,
    private val cacheOwnerId: () -> String = { "" },
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    fun read(ownerId: String = cacheOwnerId()): ConversationListState? {
        val key = cacheKey(ownerId) ?: return null
        // Any failure to read, decode or convert the record makes the read return null instead of
        // throwing.
        return runCatching {
            val record = binaryCache.read(key)
            val state = record?.bytes
                ?.decodeToString()
                ?.let { json.decodeFromString<CachedConversationListState>(it) }
                ?: return null
            state.toConversationListState()
        }.getOrNull()
    }

    fun write(
        state: ConversationListState,
        ownerId: String = cacheOwnerId(),
    ) {
        // No publication check is made here; only the scope overload validates.
        write(state, ownerId) {}
    }

    internal fun write(
        state: ConversationListState,
        scope: AccountCacheScope,
    ) {
        // The scope's requireCurrent is handed to the binary cache as the publication check.
        write(state, scope.ownerId, scope::requireCurrent)
    }

    private fun write(
        state: ConversationListState,
        ownerId: String,
        validatePublication: () -> Unit,
    ) {
        val key = cacheKey(ownerId) ?: return
        // Encode and write failures are swallowed, so callers never learn whether the cache was
        // updated.
        runCatching {
            val bytes = json.encodeToString(state.toCachedState())
                .encodeToByteArray()
            binaryCache.write(
                key,
                bytes,
                "application/vnd.dalritec.conversation-list+json",
                validatePublication,
            )
        }
    }

    // Blank and anonymous owners are never cached.
    private fun cacheKey(ownerId: String): String? {
        // Trimming first means " anonymous " is skipped too.
        val account = ownerId.trim().takeIf { it.isNotEmpty() && it != "anonymous" }
        return account?.let { accountCacheKey(it, "conversation-list") }
    }
}
