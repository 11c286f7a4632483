/*
 * Derives cache file names from keys and tells which directory entries belong to the cache: hashed
 * entry files or temporary files.
 */
package net.dalritec.android.core.cache

import java.security.MessageDigest

internal fun hashKey(key: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
    // Masking with 0xff stops negative bytes from printing as ffffff.., so the name is always 64
    // lowercase hex digits, which isOwnedCacheFile checks for.
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

internal fun isOwnedCacheFile(name: String): Boolean {
    val hasEntrySuffix = name.endsWith(".bin") || name.endsWith(".mime")
    if (hasEntrySuffix) {
        // Only the text before the first dot is checked, so a name such as "x.y.bin" yields "x".
        val hash = name.substringBefore('.')
        if (hash.length == 64 && hash.all { it in '0'..'9' || it in 'a'..'f' }) return true
    }
    val tempPrefix = "local-binary-cache-"
    return name.startsWith(tempPrefix) && name.endsWith(".tmp")
}
