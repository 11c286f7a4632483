/*
 * Stores each ThreadState as JSON in a per-account binary cache and reads it back, with a small
 * preview of the newest message kept beside it. cacheKey builds each key from the owner, the
 * lowercased kind and the chat ID, and previewKey appends ":preview" to that key. A write stores
 * the full state first and then refreshes or removes the preview. Both steps run inside
 * runCatching, so cache failures never reach callers, and reads turn decode errors into null the
 * same way.
 */
package net.dalritec.android.feature.thread

import java.util.Locale
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.accountCacheKey
import net.dalritec.android.feature.conversations.requireIdentifier

class ThreadStateCache(
    private val binaryCache: LocalBinaryCache,
    private val cacheOwnerId: () -> String = { "" },
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Because runCatching is inline, the early returns inside it leave read with null when the
    // entry is missing. A decoded state whose chat ID or kind differs from the request is also
    // rejected.
    fun read(
        chatId: String,
        kind: ThreadConversationKind,
        ownerId: String = cacheOwnerId(),
    ): ThreadState? {
        val requestedChatId = chatId.requireIdentifier("chat_id")
        val key = cacheKey(requestedChatId, kind, ownerId) ?: return null
        return runCatching {
            val text = binaryCache.read(key)?.bytes?.decodeToString() ?: return null
            json.decodeFromString<CachedThreadState>(text).toThreadState()
                ?.takeIf { it.chatId == requestedChatId && it.kind == kind }
        }.getOrNull()
    }

    // Unlike read, the identifier check runs inside runCatching, so any failure there also yields
    // null.
    internal fun readPreview(
        chatId: String,
        kind: ThreadConversationKind,
        ownerId: String,
    ): CachedThreadPreview? {
        return runCatching {
            val key = previewKey(chatId.requireIdentifier("chat_id"), kind, ownerId)
            val text = key?.let(binaryCache::read)?.bytes?.decodeToString() ?: return null
            json.decodeFromString<CachedThreadPreview>(text)
        }.getOrNull()
    }

    fun write(
        thread: ThreadState,
        ownerId: String = cacheOwnerId(),
    ) = write(thread, ownerId) {}

    // scope::requireCurrent is handed to every cache write and remove below, and anything it
    // throws is swallowed by runCatching.
    internal fun write(
        thread: ThreadState,
        scope: AccountCacheScope,
    ) = write(thread, scope.ownerId, scope::requireCurrent)

    private fun write(
        thread: ThreadState,
        ownerId: String,
        validatePublication: () -> Unit,
    ) {
        val chatId = thread.chatId.requireIdentifier("chat_id")
        // A blank or "anonymous" owner yields no key, so nothing is written.
        val key = cacheKey(chatId, thread.kind, ownerId) ?: return
        val cached = thread.toCachedState(chatId)
        runCatching {
            binaryCache.write(
                key,
                json.encodeToString<CachedThreadState>(cached).encodeToByteArray(),
                PrivateContentMediaType,
                validatePublication,
            )
            // The state entry is already stored at this point. A null preview key, as for Secret
            // chats, ends the write with only the state saved.
            val previewKey = previewKey(chatId, thread.kind, ownerId) ?: return
            val newest = cached.messages.lastOrNull()
            // An empty thread has no newest message, so any stale preview is removed rather than
            // left in place.
            if (newest == null) {
                binaryCache.remove(previewKey, validatePublication)
                return
            }
            // A deleted newest message still gets a preview, flagged as deleted and with empty
            // text.
            val deleted = newest.lifecycle == "Deleted"
            val preview = CachedThreadPreview(
                sequence = newest.sequence,
                updatedAt = newest.updatedAt,
                // First non-blank line, cut without leaving a dangling high surrogate.
                text = if (deleted) "" else newest.displayBody
                    .lineSequence()
                    .firstOrNull(String::isNotBlank)
                    ?.trim()
                    ?.take(MaximumPreviewCharacters)
                    ?.dropLastWhile { it.isHighSurrogate() }.orEmpty(),
                senderUserId = newest.senderUserId,
                senderLabel = newest.senderLabel
                    .takeUnless { it.isBlank() || it == newest.senderUserId }
                    ?.take(MaximumSenderCharacters),
                deleted = deleted,
                attachmentKind = newest.attachments.firstOrNull()?.kind,
            )
            // The preview is written without a media type, unlike the state entry.
            binaryCache.write(
                previewKey,
                json.encodeToString<CachedThreadPreview>(preview).encodeToByteArray(),
                null,
                validatePublication,
            )
        }
    }

    private fun cacheKey(chatId: String, kind: ThreadConversationKind, ownerId: String): String? {
        // Example: owner " u1 " trims to "u1", and chat "c9" of kind Secret gives
        // accountCacheKey("u1", "thread-state:secret:c9").
        val owner = ownerId.trim().takeUnless { it.isEmpty() || it == "anonymous" }
            ?: return null
        return accountCacheKey(owner, "thread-state:${kind.name.lowercase(Locale.ROOT)}:$chatId")
    }

    // Secret conversations never get a preview entry.
    private fun previewKey(chatId: String, kind: ThreadConversationKind, ownerId: String): String? {
        val stateKey = cacheKey(chatId, kind, ownerId) ?: return null
        if (kind == ThreadConversationKind.Secret) return null
        return "$stateKey:preview"
    }

    // 240 and 120 cap the preview text and the sender label. The media type tags only the full
    // state entry.
    private companion object {
        const val PrivateContentMediaType = "application/vnd.dalritec.thread-state+json"
        const val MaximumPreviewCharacters = 240
        const val MaximumSenderCharacters = 120
    }
}
