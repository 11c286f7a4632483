/*
 * Limits document attachments to a fixed set of extensions and MIME types and normalizes
 * filenames. validateSafeFile normalizes the name and maps its lowercase extension to one expected
 * MIME type. It then requires the declared type to match that type, with application/octet-stream
 * accepted as a match. normalizeFilename keeps only the last path segment, replaces control
 * characters, collapses whitespace and enforces a 180-byte UTF-8 limit.
 */
package net.dalritec.android.feature.media

import java.util.Locale

object AttachmentPickerPolicy {
  const val safeFileAccept = ".pdf,.txt,.md,.csv,.json,.rtf,.doc,.xls,.ppt"
  /**
   * Passed to the document picker as its accepted types, and lists the same types as the values of
   * safeFileMimeByExtension.
   */
  val safeFileMimeTypes = arrayOf(
    "application/pdf",
    "text/plain",
    "text/markdown",
    "text/csv",
    "application/json",
    "application/rtf",
    "application/msword",
    "application/vnd.ms-excel",
    "application/vnd.ms-powerpoint",
  )

  private val safeFileMimeByExtension = mapOf(
    "pdf" to "application/pdf",
    "txt" to "text/plain",
    "md" to "text/markdown",
    "csv" to "text/csv",
    "json" to "application/json",
    "rtf" to "application/rtf",
    "doc" to "application/msword",
    "xls" to "application/vnd.ms-excel",
    "ppt" to "application/vnd.ms-powerpoint",
  )

  fun validateSafeFile(filename: String?, declaredMimeType: String): SafeFilePolicyResult {
    val normalized = normalizeFilename(filename.orEmpty())
    val extension = normalized.fileExtension()
    // A name with no dot, or one ending in a dot, yields an empty extension, which is not in the
    // map and is rejected here.
    val expectedMimeType = safeFileMimeByExtension[extension]
      ?: throw IllegalArgumentException("file extension is not allowed")
    val declared = normalizedMimeType(declaredMimeType, expectedMimeType)
    // For example, report.pdf declared as application/octet-stream is given application/pdf.
    val normalizedMimeType = if (declared == "application/octet-stream") expectedMimeType else declared
    require(normalizedMimeType == expectedMimeType) { "file MIME type is not allowed for the extension" }
    return SafeFilePolicyResult(filename = normalized, mimeType = normalizedMimeType)
  }

  fun normalizeFilename(filename: String): String {
    val leaf = filename.trim().split(Regex("[/\\\\]+"))
      .filter { it.trim().isNotEmpty() }
      .lastOrNull()
      .orEmpty()
    val controlSafe = leaf.replace(Regex("[\\u0000-\\u001f\\u007f]+"), " ")
    val normalized = controlSafe.replace(Regex("\\s+"), " ").trim()
    require(normalized.isNotEmpty() && normalized != "." && normalized != "..") {
      "filename must not be empty"
    }
    require("/" !in normalized && "\\" !in normalized) { "filename contains invalid path separator" }
    // Counts UTF-8 bytes rather than characters, so a name of 60 three-byte characters already
    // uses the full 180.
    require(normalized.toByteArray(Charsets.UTF_8).size <= 180) { "filename must be 180 bytes or fewer" }
    return normalized
  }

  private fun String.fileExtension(): String {
    val normalized = trim().lowercase(Locale.ROOT)
    val dot = normalized.lastIndexOf(".")
    return if (dot < 0 || dot == normalized.lastIndex) "" else normalized.substring(dot + 1)
  }
}
