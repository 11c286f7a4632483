/*
 * Stores a stopped flag as the presence of a marker file in the app's no-backup files directory,
 * resolved lazily on first use.
 */
package net.dalritec.android.feature.notifications

import android.content.Context
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

internal class BackgroundStopFence(context: Context) {
    private val marker: Lazy<Path> = lazy {
        context.noBackupFilesDir.toPath().resolve("dalritec_pushlab_background_stopped")
    }

    /**
     * Returns true when the marker exists; any error other than a missing marker, including
     * failure to read the directory, is thrown to the caller.
     */
    fun read(): Boolean = try {
        Files.readAttributes(marker.value, BasicFileAttributes::class.java)
        true
    } catch (_: NoSuchFileException) {
        // A missing marker only means "not stopped" if its directory is readable.
        Files.readAttributes(marker.value.parent, BasicFileAttributes::class.java)
        false
    }

    /**
     * Creating an existing marker or deleting a missing one still counts as success; any exception
     * is reported as false.
     */
    fun write(stopped: Boolean): Boolean = try {
        if (stopped) {
            try {
                Files.createFile(marker.value)
            } catch (_: FileAlreadyExistsException) {
                // Already marked as stopped.
            }
        } else {
            Files.deleteIfExists(marker.value)
        }
        true
    } catch (_: Exception) {
        false
    }
}
