/*
 * Holds a positive width and height, with the larger one as the long side.
 */
package net.dalritec.android.feature.media

data class ImageDimensions(
    val width: Int,
    val height: Int,
) {
    init {
        require(width > 0 && height > 0) { "image dimensions must be positive" }
    }

    val longSide: Int
        get() = maxOf(width, height)
}
