/*
 * Decodes image bytes into a Compose ImageBitmap that has been turned upright from its EXIF
 * orientation tag. The bytes are decoded once as a bitmap and read a second time for the
 * orientation. The orientation maps to a scale-and-rotate transform, which becomes a Matrix that
 * draws the final bitmap. Empty or undecodable input gives null, and a failed transform keeps the
 * unrotated bitmap.
 */
package net.dalritec.android.core.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.IOException

fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? {
    return decodeOrientedBitmap(bytes)?.asImageBitmap()
}

private fun decodeOrientedBitmap(bytes: ByteArray): Bitmap? {
    if (bytes.isEmpty()) {
        return null
    }
    // A null result from BitmapFactory means the bytes are not a supported image, so null is
    // returned before any EXIF parsing.
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val transform = exifImageTransform(readExifOrientation(bytes))
    if (transform.isIdentity) {
        return decoded
    }
    // createBitmap may return the source itself when the matrix changes nothing. The identity
    // check above and the inequality check below ensure the only bitmap in use is never recycled.
    return try {
        Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            transform.toMatrix(),
            true,
        ).also { transformed ->
            if (transformed != decoded) {
                decoded.recycle()
            }
        }
    } catch (_: IllegalArgumentException) {
        // If the matrix gives an invalid target size, the caller still gets an image, just not
        // reoriented.
        decoded
    }
}

/**
 * Each transform flips first and then rotates. For example, TRANSVERSE becomes a horizontal flip
 * followed by a 90° turn, and an unknown or NORMAL value gives the no-argument transform.
 */
internal fun exifImageTransform(orientation: Int): ExifImageTransform =
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifImageTransform(scaleX = -1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> ExifImageTransform(rotationDegrees = 180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifImageTransform(
            rotationDegrees = 180f,
            scaleX = -1f,
        )
        ExifInterface.ORIENTATION_TRANSPOSE -> ExifImageTransform(
            rotationDegrees = 270f,
            scaleX = -1f,
        )
        ExifInterface.ORIENTATION_ROTATE_90 -> ExifImageTransform(rotationDegrees = 90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> ExifImageTransform(
            rotationDegrees = 90f,
            scaleX = -1f,
        )
        ExifInterface.ORIENTATION_ROTATE_270 -> ExifImageTransform(rotationDegrees = 270f)
        else -> ExifImageTransform()
    }

/**
 * Any read or parse failure is treated as NORMAL, so a broken EXIF block never stops decoding.
 */
private fun readExifOrientation(bytes: ByteArray): Int =
    try {
        ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    } catch (_: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    } catch (_: RuntimeException) {
        ExifInterface.ORIENTATION_NORMAL
    }

private fun ExifImageTransform.toMatrix(): Matrix =
    Matrix().apply {
        // postScale then postRotate means the mirror happens before the rotation. Swapping them
        // would mirror across the wrong axis for the 90° and 270° cases.
        if (scaleX != 1f || scaleY != 1f) {
            postScale(scaleX, scaleY)
        }
        if (rotationDegrees != 0f) {
            postRotate(rotationDegrees)
        }
    }
