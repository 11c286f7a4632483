/*
 * Turns a URI chosen in the system photo and video picker or the document picker into a
 * MediaUploadInput. rememberAttachmentPicker registers both launchers and sends each non-null
 * result through readMediaUploadInput. A successful read goes to onPicked, and any thrown error
 * goes to onRejected. readMediaUploadInput reads the whole content into memory, resolves a MIME
 * type and picks the upload kind. Photos then go through ImageAttachmentCompressor, while other
 * kinds keep their raw bytes. readPhotoUploadMetadata separately reports the displayed dimensions
 * from the header bounds and the EXIF orientation.
 */
package net.dalritec.android.feature.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.exifinterface.media.ExifInterface
import net.dalritec.android.core.model.MediaAssetMetadata
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Locale

@Composable
fun rememberAttachmentPicker(
  onPicked: (MediaUploadInput) -> Unit,
  onRejected: (Throwable) -> Unit,
): AttachmentPickerLaunchers {
  val context = LocalContext.current
  val photoVideoLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
      if (uri != null) {
        // runCatching turns any exception thrown while reading or compressing into an onRejected
        // call instead of letting it escape the result callback.
        runCatching { context.readMediaUploadInput(uri, MediaUploadKind.Photo) }
          .onSuccess(onPicked)
          .onFailure(onRejected)
      }
    }
  val fileLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) {
        runCatching { context.readMediaUploadInput(uri, MediaUploadKind.File) }
          .onSuccess(onPicked)
          .onFailure(onRejected)
      }
    }

  // Keyed on both launchers, so the returned holder keeps the same lambdas across recompositions
  // while the launchers are unchanged.
  return remember(photoVideoLauncher, fileLauncher) {
    AttachmentPickerLaunchers(
      launchPhotoVideo = {
        photoVideoLauncher.launch(
          PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
        )
      },
      launchSafeFile = { fileLauncher.launch(AttachmentPickerPolicy.safeFileMimeTypes) },
    )
  }
}

fun Context.readMediaUploadInput(
  uri: Uri,
  fallbackKind: MediaUploadKind,
  imageCompressionProfile: ImageCompressionProfile = MessagePhotoCompressionProfile,
): MediaUploadInput {
  val resolver = contentResolver
  val declaredMimeType = resolver.getType(uri).orEmpty()
  // Falls back to the URI's last path segment when the provider gives no display name, and to an
  // empty string when that is missing too.
  val rawFilename = resolver.displayName(uri) ?: uri.lastPathSegment.orEmpty()
  // A provider that returns no stream yields an empty array rather than an error.
  val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
  val mimeType = resolvePickedMediaMimeType(declaredMimeType, rawFilename, bytes)
  // Picks from the file launcher always stay File whatever their MIME type. Visual picks become
  // Video for any type that starts with video/ after trimming and lowercasing, so " Video/MP4"
  // counts, and Photo otherwise.
  val kind = when {
    fallbackKind == MediaUploadKind.File -> MediaUploadKind.File
    mimeType.trim().lowercase(Locale.ROOT).startsWith("video/") -> MediaUploadKind.Video
    else -> MediaUploadKind.Photo
  }
  if (kind == MediaUploadKind.Photo) {
    val compressed = ImageAttachmentCompressor.compressForUpload(
      bytes = bytes,
      filename = rawFilename.takeIf { it.isNotBlank() },
      declaredMimeType = mimeType,
      profile = imageCompressionProfile,
    )
    return MediaUploadInput(
      kind = kind,
      filename = compressed.filename,
      mimeType = compressed.mimeType,
      bytes = compressed.bytes,
      metadata = compressed.metadata,
    )
  }
  // A blank filename becomes null, and non-photo uploads carry empty metadata.
  return MediaUploadInput(
    kind = kind,
    filename = rawFilename.takeIf { it.isNotBlank() },
    mimeType = mimeType,
    bytes = bytes,
    metadata = MediaAssetMetadata(),
  )
}

fun readPhotoUploadMetadata(bytes: ByteArray): MediaAssetMetadata {
  if (bytes.isEmpty()) return MediaAssetMetadata()
  // inJustDecodeBounds reads only the size from the header, without allocating pixels.
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
  // The bounds stay non-positive when the bytes cannot be decoded as a bitmap, which gives empty
  // metadata.
  return if (bounds.outWidth > 0 && bounds.outHeight > 0) {
    val orientation = readExifOrientation(bytes)
    // A 4000x3000 header tagged ROTATE_90 reports width 3000 and height 4000, the size as
    // displayed.
    if (orientation.swapsImageAxes()) {
      MediaAssetMetadata(width = bounds.outHeight, height = bounds.outWidth)
    } else {
      MediaAssetMetadata(width = bounds.outWidth, height = bounds.outHeight)
    }
  } else {
    MediaAssetMetadata()
  }
}

private fun ContentResolver.displayName(uri: Uri): String? =
  query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
    if (!cursor.moveToFirst()) return@use null
    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    if (index < 0) null else cursor.getString(index)
  }

/**
 * Unreadable or malformed EXIF counts as normal orientation rather than failing the metadata read.
 */
private fun readExifOrientation(bytes: ByteArray): Int =
  try {
    ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL,
    )
  } catch (_: IOException) {
    ExifInterface.ORIENTATION_NORMAL
  } catch (_: RuntimeException) {
    ExifInterface.ORIENTATION_NORMAL
  }

// Orientations that rotate by a quarter turn swap the image's width and height.
private fun Int.swapsImageAxes(): Boolean =
  this == ExifInterface.ORIENTATION_ROTATE_90 ||
    this == ExifInterface.ORIENTATION_ROTATE_270 ||
    this == ExifInterface.ORIENTATION_TRANSPOSE ||
    this == ExifInterface.ORIENTATION_TRANSVERSE
