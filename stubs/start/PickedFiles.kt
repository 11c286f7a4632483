// Stand-in for the document provider behind the system photo and file pickers (the MediaStore / Documents
// UI on a device), which Robolectric does not have. When a steps file answers a picker with a file
// (`pick FILE [TYPE]`), the file gets a content:// Uri here; the app then reads it as it would on a device:
// ContentResolver.getType and a query for OpenableColumns.DISPLAY_NAME (and SIZE) answered here, and
// openInputStream, which Robolectric's ShadowContentResolver answers with the file's bytes (registered by
// AppStart's `pick`; a ParcelFileDescriptor would need JDK internals that the test JVM keeps closed).
package stubs.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class PickedFiles : ContentProvider() {
    private class Picked(val file: File, val mimeType: String?)

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = picked(uri).mimeType

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = picked(uri).file
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> file.name
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    private fun picked(uri: Uri): Picked = files[uri.toString()] ?: throw FileNotFoundException(uri.toString())

    companion object {
        const val AUTHORITY = "com.android.providers.media.documents.standin"
        private val files = HashMap<String, Picked>()

        /** A content Uri for [file]; its type is [mimeType], else guessed from the name (null if unknown). */
        fun add(file: File, mimeType: String?): Uri {
            val uri = Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath((files.size + 1).toString()).appendPath(file.name).build()
            files[uri.toString()] = Picked(file.absoluteFile, mimeType ?: URLConnection.guessContentTypeFromName(file.name))
            return uri
        }
    }
}
