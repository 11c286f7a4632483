package net.dalritec.android

import java.io.File

// Deletes the plain files directly inside the directory and returns how many were removed.
internal fun clearCacheDirectoryFiles(directory: File): Int =
    if (!directory.isDirectory) {
        0
    } else {
        // A null listing counts as empty; subdirectories and failed deletes aren't counted.
        directory.listFiles().orEmpty().count { file -> file.isFile && file.delete() }
    }
