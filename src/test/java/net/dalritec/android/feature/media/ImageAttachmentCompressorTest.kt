/*
 * Tests the pure helpers behind image attachment compression. They decide when to upload the
 * original instead of a re-encode, cap target dimensions, choose power-of-two decode sample sizes,
 * swap sides for EXIF orientation and build the upload filename. No bitmap is decoded, and every
 * case is plain numbers and strings.
 */
package net.dalritec.android.feature.media

import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageAttachmentCompressorTest {
    private fun size(width: Int, height: Int) = ImageDimensions(width, height)

    @Test
    fun theOriginalIsKeptOnlyWhenReencodingCannotHelp() {
        val target = size(1200, 900)
        // The defaults describe an upright JPEG already at the target size whose re-encode (320)
        // would be larger than the source (300), so each call changes one factor.
        fun keep(mime: String = "image/jpeg", source: Int = 300, compressed: Int = 320, dims: ImageDimensions = target, orientation: Int = ExifInterface.ORIENTATION_NORMAL) =
            shouldKeepOriginalImage(mime, source, compressed, dims, target, orientation)

        assertTrue(keep())
        // The MIME type is trimmed, case-folded and cut at the semicolon, and an equal compressed
        // size still keeps the original.
        assertTrue(keep(mime = " Image/JPEG; q=1", compressed = 300))
        // A re-encode smaller than the source wins.
        assertFalse(keep(compressed = 299))
        // Non-JPEG, oversized, rotated and mirrored sources are re-encoded.
        assertFalse(keep(mime = "image/png"))
        assertFalse(keep(dims = size(1600, 1200)))
        assertFalse(keep(orientation = ExifInterface.ORIENTATION_ROTATE_90))
        assertFalse(keep(orientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL))
    }

    @Test
    fun sizesAreCappedAndSampledByPowersOfTwo() {
        // The longest side is capped at 1600 with the ratio kept, so 4000x3000 scales by 0.4.
        assertEquals(size(1600, 1200), targetImageDimensions(size(4000, 3000), 1600))
        // 10000x2 scales to a height of 0.32, which is held at 1 pixel.
        assertEquals(size(1600, 1), targetImageDimensions(size(10000, 2), 1600))
        val small = size(1200, 900)
        // The same instance comes back when the image is already within the cap.
        assertSame(small, targetImageDimensions(small, 1600))
        // A 90-degree rotation swaps width and height. A 180-degree rotation does not.
        assertEquals(size(3000, 4000), orientedImageDimensions(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90))
        assertEquals(size(4000, 3000), orientedImageDimensions(4000, 3000, ExifInterface.ORIENTATION_ROTATE_180))

        // Doubling goes on while halving once more keeps either side at or above its target.
        // 4000x3000 halves to 2000x1500, but quartered to 1000x750 both sides fall short, so the
        // result is 2.
        assertEquals(2, calculateImageInSampleSize(size(4000, 3000), size(1600, 1200)))
        assertEquals(2, calculateImageInSampleSize(size(3200, 2400), size(1600, 1200)))
        // 3199/2 and 2399/2 both land just under the target, so no sampling is done.
        assertEquals(1, calculateImageInSampleSize(size(3199, 2399), size(1600, 1200)))
        // 6400x4800 quartered is exactly 1600x1200, so the result is 4.
        assertEquals(4, calculateImageInSampleSize(size(6400, 4800), size(1600, 1200)))
        assertEquals(1, calculateImageInSampleSize(small, small))
        // Either side still twice its target doubles the sample size.
        assertEquals(2, calculateImageInSampleSize(size(1600, 2400), size(1600, 1200)))

        // The directory and query suffix are dropped, and the extension is replaced with .jpg.
        assertEquals("My Photo.jpg", jpegUploadFilename("dir/My Photo.PNG?x=1", "photo.jpg"))
        // A blank name, or a name that is only an extension, falls back to the default.
        assertEquals("photo.jpg", jpegUploadFilename("  ", "photo.jpg"))
        assertEquals("photo.jpg", jpegUploadFilename(".png", "photo.jpg"))
    }
}
