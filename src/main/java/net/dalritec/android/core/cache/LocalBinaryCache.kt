/*
 * Stores byte blobs on disk under string keys, keeping each entry as a hashed .bin file plus an
 * optional .mime sidecar in rootDir. Writes stage data in temporary files and then move them into
 * place under publicationLock, after an optional validation hook, so readers see either the old or
 * the new file. Reads return null instead of throwing on missing, oversized or unreadable entries.
 * The lock may be shared between instances through the constructor.
 */
package net.dalritec.android.core.cache

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class LocalBinaryCache(
    private val rootDir: File,
    private val maxEntryBytes: Long = DEFAULT_MAX_ENTRY_BYTES,
    private val publicationLock: Any = Any(),
) {
    init {
        require(maxEntryBytes > 0) { "maxEntryBytes must be positive" }
    }

    fun read(key: String): CachedBinary? {
        val entry = entryFiles(key)
        if (!entry.bytes.isFile) return null

        val size = entry.bytes.length()
        // Size is checked before reading to skip oversized files cheaply, and again after reading
        // because the file may change in between.
        if (size <= 0 || size > maxEntryBytes) return null

        val bytes =
            runCatching { entry.bytes.readBytes() }
                .getOrElse { return null }
        if (bytes.isEmpty() || bytes.size.toLong() > maxEntryBytes) return null
        return CachedBinary(bytes = bytes, mimeType = readMimeType(entry.mime))
    }

    @Throws(IOException::class)
    fun write(
        key: String,
        bytes: ByteArray,
        mimeType: String?,
    ) {
        write(key, bytes, mimeType) {}
    }

    @Throws(IOException::class)
    internal fun write(
        key: String,
        bytes: ByteArray,
        mimeType: String?,
        validatePublication: () -> Unit,
    ) {
        require(bytes.isNotEmpty()) { "cache bytes must not be empty" }
        require(bytes.size.toLong() <= maxEntryBytes) { "cache bytes exceed maxEntryBytes" }

        rootDir.mkdirs()
        // Keys are trimmed, so " a " and "a" share an entry; a blank key throws
        // IllegalArgumentException.
        val entry = entryFiles(key)
        // Keep only the bare media type, dropping parameters such as charset.
        val normalizedMime =
            mimeType
                ?.trim()
                ?.lowercase()
                ?.substringBefore(";")
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= MAX_MIME_BYTES }
        // The normalization above turns " Image/PNG; charset=x " into "image/png", while a blank
        // type or one over 200 UTF-8 bytes becomes null and deletes any earlier .mime file on
        // publish. Staged files live in rootDir itself so the atomic move stays on one file
        // system.
        val temporaryBytes = File.createTempFile(TEMP_PREFIX, ".tmp", rootDir)
        var temporaryMime: File? = null

        try {
            temporaryBytes.writeBytes(bytes)
            if (normalizedMime != null) {
                temporaryMime = File.createTempFile(TEMP_PREFIX, ".tmp", rootDir)
                temporaryMime.writeText(normalizedMime, Charsets.UTF_8)
            }
            // If validatePublication throws, nothing is moved and the finally block removes both
            // staged files.
            synchronized(publicationLock) {
                validatePublication()
                publishFile(temporaryBytes, entry.bytes)
                if (temporaryMime == null) {
                    entry.mime.delete()
                } else {
                    publishFile(temporaryMime, entry.mime)
                }
            }
        } finally {
            // After a successful move the staged files no longer exist, so these deletes only
            // clean up after a failure.
            temporaryBytes.delete()
            temporaryMime?.delete()
        }
    }

    fun remove(key: String): Int = remove(key) {}

    internal fun remove(
        key: String,
        validatePublication: () -> Unit,
    ): Int {
        val entry = entryFiles(key)
        // Returns how many of the two entry files were deleted, from 0 to 2.
        return synchronized(publicationLock) {
            validatePublication()
            listOf(entry.bytes, entry.mime).sumOf { file ->
                if (file.isFile && file.delete()) 1 else 0
            }
        }
    }

    /**
     * Deletes top-level files accepted by isOwnedCacheFile and returns their count; unlike remove
     * it does not take publicationLock.
     */
    fun clear(): Int {
        if (!rootDir.isDirectory) return 0
        return rootDir
            .listFiles()
            .orEmpty()
            .sumOf { file ->
                if (file.isFile && isOwnedCacheFile(file.name) && file.delete()) 1 else 0
            }
    }

    private fun entryFiles(key: String): EntryFiles {
        val normalizedKey = key.trim()
        require(normalizedKey.isNotEmpty()) { "cache key must not be empty" }
        val hash = hashKey(normalizedKey)
        return EntryFiles(
            bytes = File(rootDir, "$hash.bin"),
            mime = File(rootDir, "$hash.mime"),
        )
    }

    private fun readMimeType(file: File): String? {
        if (!file.isFile) return null
        val size = file.length()
        // Sidecars that are empty, over 200 bytes, blank after trimming or unreadable all yield no
        // MIME type.
        if (size !in 1..MAX_MIME_BYTES) return null
        return runCatching { file.readText(Charsets.UTF_8).trim().takeIf { it.isNotEmpty() } }.getOrNull()
    }

    // Replaces the target atomically so readers never see a partially written entry.
    @Throws(IOException::class)
    private fun publishFile(
        staged: File,
        target: File,
    ) {
        Files.move(
            staged.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private data class EntryFiles(
        val bytes: File,
        val mime: File,
    )

    companion object {
        /**
         * 25 MiB, that is 26,214,400 bytes.
         */
        const val DEFAULT_MAX_ENTRY_BYTES: Long = 25L * 1024L * 1024L
        private const val MAX_MIME_BYTES = 200L
        private const val TEMP_PREFIX = "local-binary-cache-"
    }
}
