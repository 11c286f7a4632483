/*
 * Checks that MediaPreviewCache calls onRelease only for a preview URI replaced by a different one
 * under the same key.
 */
package net.dalritec.android.feature.media

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaPreviewCacheTest {
    @Test
    fun onlyADisplacedPreviewIsReleased() {
        val released = mutableListOf<String>()
        val cache = MediaPreviewCache(onRelease = { released += it })

        cache.put("a", "content://p/1")
        // The same URI with padding counts as unchanged, so nothing is released.
        cache.put("a", " content://p/1 ")
        assertEquals(emptyList<String>(), released)

        cache.put("a", "content://p/2")
        assertEquals(listOf("content://p/1"), released)
        // After the replacement only the new entry remains.
        assertEquals(listOf(MediaPreviewEntry("a", "content://p/2")), cache.entries())
    }
}
