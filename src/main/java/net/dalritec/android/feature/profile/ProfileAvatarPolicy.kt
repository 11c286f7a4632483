/*
 * Checks and normalizes avatar uploads before they are sent. validate requires an allowed MIME
 * type and a payload between 1 byte and 5 MiB, then cleans the filename. It returns a new input
 * that holds a copied byte array, so later changes to the caller's array do not affect it.
 */
package net.dalritec.android.feature.profile

object ProfileAvatarPolicy {
    val allowedMimeTypes: Set<String> = setOf("image/jpeg", "image/png", "image/webp")

    private const val maxBytes = 5 * 1024 * 1024

    fun validate(input: ProfileAvatarUploadInput): ProfileAvatarUploadInput {
        // Parameters and case are dropped, so " Image/PNG; q=1" becomes "image/png".
        val normalizedMimeType = input.mimeType.trim().lowercase().substringBefore(";").trim()
        require(normalizedMimeType in allowedMimeTypes) { "avatar MIME type is not allowed" }
        require(input.bytes.isNotEmpty()) { "avatar payload must not be empty" }
        require(input.bytes.size <= maxBytes) { "avatar payload is too large" }
        val filename = normalizeFilename(
            filename = input.filename,
            mimeType = normalizedMimeType,
        )
        return ProfileAvatarUploadInput(
            filename = filename,
            mimeType = normalizedMimeType,
            bytes = input.bytes.copyOf(),
        )
    }

    private fun normalizeFilename(
        filename: String,
        mimeType: String,
    ): String {
        // Keeps only the last path component, splitting on runs of / or \, so "a\\b/me.png"
        // becomes "me.png"; control characters and whitespace runs then collapse to single spaces.
        val stripped = filename.trim().split(Regex("[/\\\\]+")).lastOrNull().orEmpty()
        val cleaned = stripped.replace(Regex("[\\u0000-\\u001f\\u007f]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        val fallback = when (mimeType) {
            "image/jpeg" -> "avatar.jpg"
            "image/webp" -> "avatar.webp"
            else -> "avatar.png"
        }
        val normalized = cleaned.ifEmpty { fallback }
        require(normalized != "." && normalized != "..") { "avatar filename must not be empty" }
        // toByteArray encodes as UTF-8, so the limit counts bytes rather than characters, and "é"
        // counts as two.
        require(normalized.toByteArray().size <= 180) { "avatar filename must be 180 bytes or fewer" }
        return normalized
    }
}
