/*
 * Holds a rotation and per-axis scale; isIdentity is true only at all three defaults.
 */
package net.dalritec.android.core.ui

data class ExifImageTransform(
    val rotationDegrees: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
) {
    val isIdentity: Boolean
        get() = rotationDegrees == 0f && scaleX == 1f && scaleY == 1f
}
