/*
 * Runs LocalBinaryCache through one ordered sequence in a temporary directory, where each step
 * relies on the files the step before it left behind.
 */
package net.dalritec.android.core.cache

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LocalBinaryCacheTest {
    private val dir: File = Files.createTempDirectory("cache").toFile()

    @Test
    fun writeReadRemoveAndClear() {
        val cache = LocalBinaryCache(dir, maxEntryBytes = 4)
        // The entry reads back under "a" as "image/jpeg", so keys are trimmed and the type loses
        // its case and parameters.
        cache.write(" a ", byteArrayOf(1, 2), "Image/JPEG; q=1")
        val entry = cache.read("a")
        assertArrayEquals(byteArrayOf(1, 2), entry?.bytes)
        assertEquals("image/jpeg", entry?.mimeType)

        // Overwriting the entry with a null type drops the type stored before.
        cache.write("a", byteArrayOf(3), null)
        assertNull(cache.read("a")?.mimeType)
        assertEquals(1, cache.remove("a"))
        assertNull(cache.read("a"))

        assertThrows(IllegalArgumentException::class.java) { cache.write("big", ByteArray(5), null) }
        assertThrows(IllegalArgumentException::class.java) { cache.write(" ", byteArrayOf(1), null) }
        // A 16-byte cache on the same directory stores 9 bytes, and the 4-byte cache then refuses
        // to read them.
        LocalBinaryCache(dir, maxEntryBytes = 16).write("c", ByteArray(9) { 1 }, null)
        assertNull(cache.read("c"))

        cache.write("b", byteArrayOf(1), "text/plain")
        File(dir, "notes.txt").writeText("kept")
        // Only entries b and c remain, yet the count is 3; notes.txt is neither counted nor
        // deleted.
        assertEquals(3, cache.clear())
        assertEquals(listOf("notes.txt"), dir.list()!!.toList())
    }
}
