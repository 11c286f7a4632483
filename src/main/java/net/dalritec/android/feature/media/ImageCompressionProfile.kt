/*
 * Holds one compression setting set and rejects a non-positive long side, out-of-range JPEG
 * quality or a blank fallback name at construction.
 */
package net.dalritec.android.feature.media

data class ImageCompressionProfile(
    val maxLongSidePx: Int,
    val jpegQuality: Int,
    val fallbackFilename: String,
) {
    init {
        require(maxLongSidePx > 0) { "maxLongSidePx must be positive" }
        require(jpegQuality in 1..100) { "jpegQuality must be in 1..100" }
        require(fallbackFilename.trim().isNotEmpty()) { "fallbackFilename must not be empty" }
    }
}
