/*
 * Turns picked image bytes into an upload payload. It resolves the source MIME type, reads the
 * bounds and EXIF orientation without a full decode, and caps the oriented size at the profile's
 * long side. It then decodes a subsampled bitmap and hands it to the encoding step, which rotates,
 * scales, flattens onto white and encodes JPEG. Whenever a step cannot go on, the result is the
 * untouched source bytes with isCompressed false. Each intermediate bitmap is recycled as soon as
 * its successor exists, so at most two are alive at once.
 */
package net.dalritec.android.feature.media

import android.graphics.Bitmap
import net.dalritec.android.core.model.MediaAssetMetadata
import java.io.ByteArrayOutputStream

object ImageAttachmentCompressor {

    fun compressForUpload(
        bytes: ByteArray,
        filename: String?,
        declaredMimeType: String,
        profile: ImageCompressionProfile = MessagePhotoCompressionProfile,
    ): CompressedImageUpload {
        // A blank result from the picked-media resolver falls back to the normalized declared
        // type, so the MIME type is blank only if both are.
        val resolvedSourceMimeType = resolvePickedMediaMimeType(
            declaredMimeType = declaredMimeType,
            filename = filename,
            bytes = bytes,
        ).ifBlank { normalizedMimeType(declaredMimeType) }
        // Built before any decoding and returned on every early exit. Its bytes are a copy, so
        // later writes to the caller's array do not reach the upload.
        val original = CompressedImageUpload(
            bytes = bytes.copyOf(),
            mimeType = resolvedSourceMimeType,
            filename = filename?.trim()?.takeIf { it.isNotEmpty() },
            metadata = MediaAssetMetadata(),
            isCompressed = false,
        )
        if (bytes.isEmpty()) return original
        // Bytes that BitmapFactory cannot size, such as a non-image, are uploaded as they came.
        val bounds = decodeImageBounds(bytes) ?: return original
        val orientation = readImageExifOrientation(bytes)
        val orientedDimensions = orientedImageDimensions(bounds.width, bounds.height, orientation)
        // Example: raw bounds 4000x3000 with ROTATE_90 orient to 3000x4000 and target 1200x1600.
        // Decoding uses the unoriented 1600x1200, because the stored pixels are not yet rotated.
        val targetDimensions = targetImageDimensions(orientedDimensions, profile.maxLongSidePx)
        val decoded = decodeSampledBitmap(bytes, unorientedTargetDimensions(targetDimensions, orientation)) ?: return original

        // runCatching catches any Throwable from the bitmap work, including OutOfMemoryError, and
        // turns it into the original payload.
        return runCatching {
            compressDecodedBitmap(
                decodedBitmap = decoded,
                orientation = orientation,
                sourceBytes = bytes,
                sourceMimeType = resolvedSourceMimeType,
                sourceDimensions = orientedDimensions,
                targetDimensions = targetDimensions,
                filename = filename,
                profile = profile,
            )
        }.getOrElse {
            // The encoding step may already have recycled the decoded bitmap after rotating it, so
            // recycle only if it is still live.
            if (!decoded.isRecycled) decoded.recycle()
            original
        }
    }

    private fun compressDecodedBitmap(
        decodedBitmap: Bitmap,
        orientation: Int,
        sourceBytes: ByteArray,
        sourceMimeType: String,
        sourceDimensions: ImageDimensions,
        targetDimensions: ImageDimensions,
        filename: String?,
        profile: ImageCompressionProfile,
    ): CompressedImageUpload {
        // orientedBy returns the same instance when no transform is needed. The reference
        // comparison below is what decides whether the decoded bitmap is now garbage.
        val orientedBitmap = decodedBitmap.orientedBy(orientation)
        val recycledDecodedBitmap = orientedBitmap != decodedBitmap
        if (recycledDecodedBitmap) decodedBitmap.recycle()

        var outputBitmap = orientedBitmap
        try {
            // Scaling is skipped when sampling already hit the target exactly. For example,
            // 3200x2400 sampled by 2 gives 1600x1200.
            if (outputBitmap.width != targetDimensions.width || outputBitmap.height != targetDimensions.height) {
                val scaledBitmap = Bitmap.createScaledBitmap(
                    outputBitmap,
                    targetDimensions.width,
                    targetDimensions.height,
                    true,
                )
                val recycledOrientedBitmap = scaledBitmap != outputBitmap
                if (recycledOrientedBitmap) outputBitmap.recycle()
                outputBitmap = scaledBitmap
            }
            // JPEG has no alpha channel, so transparent pixels are drawn over white rather than
            // left to the encoder.
            val flattenedBitmap = outputBitmap.flattenedForJpeg()
            val recycledOutputBitmap = flattenedBitmap != outputBitmap
            if (recycledOutputBitmap) outputBitmap.recycle()
            outputBitmap = flattenedBitmap

            val outputStream = ByteArrayOutputStream()
            val didCompress = outputBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                profile.jpegQuality,
                outputStream,
            )
            val compressedBytes = outputStream.toByteArray()
            // A failed or empty encode falls back to the source bytes and source type, the same as
            // the early exits.
            if (!didCompress || compressedBytes.isEmpty()) {
                return CompressedImageUpload(
                    bytes = sourceBytes.copyOf(),
                    mimeType = sourceMimeType,
                    filename = filename?.trim()?.takeIf { it.isNotEmpty() },
                    metadata = MediaAssetMetadata(),
                    isCompressed = false,
                )
            }
            // Computed before the keep-original check, because a kept original is also labelled
            // with the JPEG name.
            val compressedFilename = jpegUploadFilename(filename, profile.fallbackFilename)
            // The original wins only if it is already an unrotated JPEG at target size and
            // re-encoding did not shrink it. Example: a 300 KB source re-encoded to 320 KB keeps
            // the 300 KB. Its metadata uses source dimensions, which equal the target here.
            if (
                shouldKeepOriginalImage(
                    sourceMimeType = sourceMimeType,
                    sourceBytesSize = sourceBytes.size,
                    compressedBytesSize = compressedBytes.size,
                    sourceDimensions = sourceDimensions,
                    targetDimensions = targetDimensions,
                    exifOrientation = orientation,
                )
            ) {
                return CompressedImageUpload(
                    bytes = sourceBytes.copyOf(),
                    mimeType = CompressedImageMimeType,
                    filename = compressedFilename,
                    metadata = MediaAssetMetadata(width = sourceDimensions.width, height = sourceDimensions.height),
                    isCompressed = false,
                )
            }
            return CompressedImageUpload(
                bytes = compressedBytes,
                mimeType = CompressedImageMimeType,
                filename = compressedFilename,
                metadata = MediaAssetMetadata(width = targetDimensions.width, height = targetDimensions.height),
                isCompressed = true,
            )
        } finally {
            // Whatever bitmap is current at exit is recycled on every path, after the compressed
            // bytes have been copied out of the stream.
            if (!outputBitmap.isRecycled) outputBitmap.recycle()
        }
    }
}
