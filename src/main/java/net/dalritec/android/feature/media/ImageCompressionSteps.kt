/*
 * Holds the pure size, filename and keep-or-replace calculations plus the BitmapFactory, Matrix
 * and ExifInterface helpers that the compressor chains together. Sizes are always handled in
 * oriented form, and converted back to raw pixel axes only for decoding. The two profiles give the
 * long-side cap, JPEG quality and fallback name for message photos and avatars.
 */

package net.dalritec.android.feature.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import net.dalritec.android.core.ui.exifImageTransform
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlin.math.roundToInt

const val CompressedImageMimeType = "image/jpeg"

val MessagePhotoCompressionProfile = ImageCompressionProfile(
    maxLongSidePx = 1_600,
    jpegQuality = 82,
    fallbackFilename = "photo.jpg",
)

val AvatarImageCompressionProfile = ImageCompressionProfile(
    maxLongSidePx = 512,
    jpegQuality = 85,
    fallbackFilename = "avatar.jpg",
)

/**
 * Example: 4000x3000 with cap 1600 gives scale 0.4, so 1600x1200. A 1200x900 source is returned as
 * the same object.
 */
fun targetImageDimensions(
    source: ImageDimensions,
    maxLongSidePx: Int,
): ImageDimensions {
    require(maxLongSidePx > 0) { "maxLongSidePx must be positive" }
    // Returning the source unchanged keeps the source and target dimensions equal, which
    // shouldKeepOriginalImage relies on.
    if (source.longSide <= maxLongSidePx) return source

    val scale = maxLongSidePx.toDouble() / source.longSide.toDouble()
    // coerceAtLeast(1) keeps extreme aspect ratios valid. For example, 10000x2 capped at 1600
    // gives a height of 0.32, which rounds to 0 and is raised to 1, as ImageDimensions requires.
    return ImageDimensions(
        width = (source.width * scale).roundToInt().coerceAtLeast(1),
        height = (source.height * scale).roundToInt().coerceAtLeast(1),
    )
}

fun orientedImageDimensions(
    width: Int,
    height: Int,
    orientation: Int,
): ImageDimensions {
    return if (orientation.swapsImageAxes()) {
        ImageDimensions(width = height, height = width)
    } else {
        ImageDimensions(width = width, height = height)
    }
}

/**
 * Builds a bare stem plus ".jpg". Example: "dir/My Photo.PNG?x=1" yields "My Photo.jpg" before
 * normalizeFilename.
 */
fun jpegUploadFilename(
    filename: String?,
    fallbackFilename: String,
): String {
    // If the fallback has no dot, the whole trimmed fallback is the stem. A blank result becomes
    // "image".
    val fallbackStem = fallbackFilename.trim()
        .substringAfterLast("/")
        .substringAfterLast("\\")
        .substringBeforeLast(".", fallbackFilename.trim())
        .ifBlank { "image" }
    val safeStem = filename
        ?.trim()
        ?.substringAfterLast("/")
        ?.substringAfterLast("\\")
        ?.substringBefore("?")
        ?.substringBefore("#")
        ?.let { it.substringBeforeLast(".", missingDelimiterValue = it) }
        ?.replace(Regex("[\\u0000-\\u001F\\u007F]+"), " ")
        ?.replace(Regex("\\s+"), " ")
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
        ?: fallbackStem
    return AttachmentPickerPolicy.normalizeFilename("$safeStem.jpg")
}

fun shouldKeepOriginalImage(
    sourceMimeType: String,
    sourceBytesSize: Int,
    compressedBytesSize: Int,
    sourceDimensions: ImageDimensions,
    targetDimensions: ImageDimensions,
    exifOrientation: Int = ExifInterface.ORIENTATION_NORMAL,
): Boolean {
    val normalizedMimeType = normalizedMimeType(sourceMimeType)
    val orientationTransform = exifImageTransform(exifOrientation)
    // All four conditions must hold: already JPEG, no resize, no EXIF transform, and no size gain
    // from re-encoding.
    return normalizedMimeType == CompressedImageMimeType &&
        sourceDimensions == targetDimensions &&
        orientationTransform.isIdentity &&
        compressedBytesSize >= sourceBytesSize
}

/**
 * Doubles the sample size while either decoded side would still be at least twice its target.
 * Example: 4000x3000 to 1600x1200 stops at 2 (2000x1500), and the later scaling step trims the
 * rest.
 */
fun calculateImageInSampleSize(
    source: ImageDimensions,
    target: ImageDimensions,
): Int {
    var sampleSize = 1
    while (
        source.width / sampleSize >= target.width * 2 ||
        source.height / sampleSize >= target.height * 2
    ) {
        sampleSize *= 2
    }
    return sampleSize.coerceAtLeast(1)
}

/**
 * These four orientations turn the image a quarter, so width and height trade places.
 */
private fun Int.swapsImageAxes(): Boolean =
    this == ExifInterface.ORIENTATION_ROTATE_90 ||
        this == ExifInterface.ORIENTATION_ROTATE_270 ||
        this == ExifInterface.ORIENTATION_TRANSPOSE ||
        this == ExifInterface.ORIENTATION_TRANSVERSE

internal fun decodeImageBounds(bytes: ByteArray): ImageDimensions? {
    val options = BitmapFactory.Options().apply {
        // Only outWidth and outHeight are filled, with no pixel allocation. Non-positive values
        // mean the bytes were not decodable.
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    return if (options.outWidth > 0 && options.outHeight > 0) {
        ImageDimensions(width = options.outWidth, height = options.outHeight)
    } else {
        null
    }
}

internal fun decodeSampledBitmap(
    bytes: ByteArray,
    target: ImageDimensions,
): Bitmap? {
    val bounds = decodeImageBounds(bytes) ?: return null
    val options = BitmapFactory.Options().apply {
        inSampleSize = calculateImageInSampleSize(bounds, target)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
}

/**
 * The inverse of orientedImageDimensions, mapping an oriented target back onto the stored pixel
 * axes for sampling.
 */
internal fun unorientedTargetDimensions(
    target: ImageDimensions,
    orientation: Int,
): ImageDimensions {
    return if (orientation.swapsImageAxes()) {
        ImageDimensions(width = target.height, height = target.width)
    } else {
        target
    }
}

internal fun Bitmap.orientedBy(orientation: Int): Bitmap {
    val transform = exifImageTransform(orientation)
    if (transform.isIdentity) return this

    val matrix = Matrix().apply {
        // Scale (the mirror) is applied before rotation, since post-operations run in call order.
        if (transform.scaleX != 1f || transform.scaleY != 1f) {
            postScale(transform.scaleX, transform.scaleY)
        }
        if (transform.rotationDegrees != 0f) {
            postRotate(transform.rotationDegrees)
        }
    }
    // With filter true, pixels are interpolated; for pure quarter turns and mirrors the size is
    // only swapped.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

internal fun Bitmap.flattenedForJpeg(): Bitmap {
    if (!hasAlpha()) return this

    val flattened = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(flattened)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(this, 0f, 0f, null)
    return flattened
}

internal fun readImageExifOrientation(bytes: ByteArray): Int {
    // Any IO or runtime failure while parsing EXIF counts as ORIENTATION_NORMAL, so bad metadata
    // never blocks compression.
    return try {
        ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    } catch (_: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    } catch (_: RuntimeException) {
        ExifInterface.ORIENTATION_NORMAL
    }
}
