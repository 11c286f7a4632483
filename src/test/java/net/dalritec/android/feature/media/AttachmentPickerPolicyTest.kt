/*
 * Checks AttachmentPickerPolicy's file rules as pure functions: validateSafeFile picks a MIME type
 * from the extension, and normalizeFilename reduces a picked name to its leaf under a UTF-8 byte
 * limit. Every refusal is an IllegalArgumentException, and rejected returns its message so a test
 * can compare it.
 */
package net.dalritec.android.feature.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AttachmentPickerPolicyTest {
    /**
     * assertThrows fails the test if the block returns without throwing IllegalArgumentException.
     */
    private fun rejected(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun safeFilesAreTypedByTheirExtensionOnly() {
        // A generic declared type is ignored. The extension is matched regardless of case, and the
        // filename is returned as given.
        assertEquals(SafeFilePolicyResult("Report.PDF", "application/pdf"), AttachmentPickerPolicy.validateSafeFile("Report.PDF", "application/octet-stream"))
        // A declared type with padding, upper case or parameters still matches, and an empty
        // declared type is accepted too.
        assertEquals("text/plain", AttachmentPickerPolicy.validateSafeFile("notes.txt", " Text/Plain; charset=utf-8").mimeType)
        assertEquals("text/csv", AttachmentPickerPolicy.validateSafeFile("table.csv", "").mimeType)
        assertEquals("file extension is not allowed", rejected { AttachmentPickerPolicy.validateSafeFile("setup.exe", "application/octet-stream") })
        // Refused: no extension, a trailing dot, and archive.tar.gz.
        rejected { AttachmentPickerPolicy.validateSafeFile("README", "text/plain") }
        rejected { AttachmentPickerPolicy.validateSafeFile("notes.", "text/plain") }
        rejected { AttachmentPickerPolicy.validateSafeFile("archive.tar.gz", "application/gzip") }
        // A conflicting specific type is refused even when the extension is allowed.
        assertEquals("file MIME type is not allowed for the extension", rejected { AttachmentPickerPolicy.validateSafeFile("invoice.pdf", "text/html") })

        // The picker's filter, the accept list and the extension table name the same types.
        val byAccept = AttachmentPickerPolicy.safeFileAccept.split(",").map {
            // Each accept entry carries its leading dot, so "f" plus the entry forms a filename.
            AttachmentPickerPolicy.validateSafeFile("f$it", "application/octet-stream").mimeType
        }
        assertEquals(AttachmentPickerPolicy.safeFileMimeTypes.toSet(), byAccept.toSet())
        // Equal sets plus equal sizes means each accept entry maps to one listed type, with no
        // surplus on either side.
        assertEquals(byAccept.size, AttachmentPickerPolicy.safeFileMimeTypes.size)
    }

    @Test
    fun filenamesKeepTheirLeafAndStayWithin180Bytes() {
        // Both slash kinds separate path segments. The name is trimmed and only the last segment
        // is kept.
        assertEquals("c.txt", AttachmentPickerPolicy.normalizeFilename(" a/b\\c.txt "))
        // NUL, tab and newline become spaces, and a run of them collapses to one space.
        assertEquals("my notes v2.txt", AttachmentPickerPolicy.normalizeFilename("my\u0000notes\t\n v2.txt"))
        // Trailing separators are dropped before the leaf is taken.
        assertEquals("a.txt", AttachmentPickerPolicy.normalizeFilename("a.txt//"))
        rejected { AttachmentPickerPolicy.normalizeFilename("  ") }
        // A leaf of .. is refused, as is a name made only of a control character.
        rejected { AttachmentPickerPolicy.normalizeFilename("dir/..") }
        rejected { AttachmentPickerPolicy.normalizeFilename("\u0001") }
        // The limit counts UTF-8 bytes: 88 two-byte letters and ".txt" make 180, one more makes 182.
        val limit = "я".repeat(88) + ".txt"
        assertEquals(limit, AttachmentPickerPolicy.normalizeFilename(limit))
        assertEquals("filename must be 180 bytes or fewer", rejected { AttachmentPickerPolicy.normalizeFilename("я$limit") })
        // 176 ASCII letters plus ".txt" is exactly 180 bytes, so it is accepted.
        assertEquals("a".repeat(176) + ".txt", AttachmentPickerPolicy.normalizeFilename("a".repeat(176) + ".txt"))
    }
}
