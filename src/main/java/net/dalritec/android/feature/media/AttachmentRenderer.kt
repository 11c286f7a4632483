/*
 * Renders a message's attachments as Compose cards and classifies each one as photo, audio, video
 * or plain file. The class comes from the attachment kind, the metadata kind or the MIME prefix.
 * The caller owns all loaded bytes, in-flight sets and error maps, keyed by trimmed media id;
 * cards request missing photo previews and audio bytes through callbacks and redraw when the
 * caller updates those maps. Tapping a photo requests its full binary and opens a full-screen
 * viewer that reads the same binary maps. Audio bytes go to a cache file and play through
 * MediaPlayer, which is released and the file deleted when the card leaves composition.
 */
package net.dalritec.android.feature.media

import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.util.Locale
import net.dalritec.android.R
import net.dalritec.android.core.model.ChatAttachmentDto
import net.dalritec.android.core.model.MessageAttachmentMetadata
import net.dalritec.android.core.ui.decodeImageBitmap

/**
 * The only local state is which photo is open in the viewer; everything about loading is read from
 * the caller's maps and sets, and loads are requested through the two callbacks. resolveBinaryUrl
 * is called only when the open button of a card that is neither photo nor audio is clicked.
 */
@Composable
fun AttachmentRenderer(
    conversationId: String,
    attachments: List<ChatAttachmentDto>,
    metadata: Map<String, MessageAttachmentMetadata>,
    previews: Map<String, MessageAttachmentPreview> = emptyMap(),
    loadingPreviews: Set<String> = emptySet(),
    previewErrors: Map<String, String> = emptyMap(),
    binaries: Map<String, MessageAttachmentBinary> = emptyMap(),
    loadingBinaries: Set<String> = emptySet(),
    binaryErrors: Map<String, String> = emptyMap(),
    resolveBinaryUrl: (mediaId: String, conversationId: String) -> String,
    onLoadAttachmentPreview: (String) -> Unit = {},
    onLoadAttachmentBinary: (String) -> Unit = {},
    onOpenAttachment: (mediaId: String, downloadUrl: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, not even an empty column.
    if (attachments.isEmpty()) return

    // Null means the viewer dialog is closed; the value is kept across recompositions with
    // remember, not rememberSaveable, so it does not survive recreation of the activity.
    var expandedPhoto by remember { mutableStateOf<ExpandedPhotoAttachment?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        attachments.forEach { attachment ->
            val mediaId = attachment.mediaId.trim()
            // A blank kind becomes "file", which none of the kind checks accept, so such an
            // attachment is classed only by metadata kind or MIME type.
            val kind = attachment.kind.trim().lowercase(Locale.ROOT).ifEmpty { "file" }
            val info = metadata[mediaId]
            // The filename falls back to the media id; the MIME type falls back to the kind word,
            // such as "voice", which then fails every MIME prefix check below.
            val filename = (info?.filename?.trim().orEmpty()).ifEmpty { mediaId }
            val mimeType = (info?.mimeType?.trim().orEmpty()).ifEmpty { kind }
            // The size appears only when metadata exists: 1536 bytes of "image/png" shows "1.5 KB
            // - image/png", while no metadata shows only the fallback, such as "file".
            val detail = listOfNotNull(
                info?.let { formatAttachmentSize(it.sizeBytes) },
                mimeType,
            ).joinToString(" - ")
            val binary = binaries[mediaId]
            val isBinaryLoading = mediaId in loadingBinaries
            val binaryError = binaryErrors[mediaId]
            val preview = previews[mediaId]
            val isLoading = mediaId in loadingPreviews
            val previewError = previewErrors[mediaId]
            // Any one of three signals sets a flag, and the flags are not exclusive; the branches
            // below give photo precedence over audio and video.
            val isPhoto = isPhotoAttachmentKind(kind) ||
                isPhotoAttachmentKind(info?.kind.orEmpty()) ||
                mimeType.trim().lowercase(Locale.ROOT).startsWith("image/")
            val isAudio = isAudioAttachmentKind(kind) ||
                isAudioAttachmentKind(info?.kind.orEmpty()) ||
                mimeType.trim().lowercase(Locale.ROOT).startsWith("audio/")
            val isVideo = isVideoAttachmentKind(kind) ||
                isVideoAttachmentKind(info?.kind.orEmpty()) ||
                mimeType.trim().lowercase(Locale.ROOT).startsWith("video/")

            // The keys include the preview id, loading flag and error, so the effect reruns
            // whenever that state changes. It requests a preview only when none is present, in
            // flight or failed; after a failure nothing is retried automatically and the retry
            // button takes over.
            LaunchedEffect(mediaId, isPhoto, preview?.mediaId, isLoading, previewError) {
                if (isPhoto && mediaId.isNotEmpty() && preview == null && !isLoading && previewError == null) {
                    onLoadAttachmentPreview(mediaId)
                }
            }

            // Audio bytes are fetched as soon as the card appears, whereas a photo's full binary
            // is requested only when its thumbnail is opened. The guard matches the preview effect
            // above.
            LaunchedEffect(mediaId, isAudio, binary?.mediaId, isBinaryLoading, binaryError) {
                if (isAudio && mediaId.isNotEmpty() && binary == null && !isBinaryLoading && binaryError == null) {
                    onLoadAttachmentBinary(mediaId)
                }
            }

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("message-attachment-$mediaId"),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(
                    modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Photo is checked before video; audio and every other kind get the
                        // generic file icon.
                        Icon(
                            imageVector = when {
                                isPhoto -> Icons.Filled.Image
                                isVideo -> Icons.Filled.Movie
                                else -> Icons.AutoMirrored.Filled.InsertDriveFile
                            },
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = filename,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = detail,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Photo and audio cards show inline content instead, so only other kinds
                        // get this button, and the download URL is resolved when it is clicked,
                        // not at composition.
                        if (!isPhoto && !isAudio) {
                            IconButton(
                                onClick = { onOpenAttachment(mediaId, resolveBinaryUrl(mediaId, conversationId)) },
                                modifier = Modifier
                                    .widthIn(min = 40.dp)
                                    .testTag("message-attachment-open-$mediaId"),
                            ) {
                                attachmentOpenIcon()
                            }
                        }
                    }

                    // When an attachment is both photo and audio, only the photo preview is shown.
                    if (isPhoto) {
                        PhotoAttachmentPreview(
                            mediaId = mediaId,
                            preview = preview,
                            isLoading = isLoading,
                            error = previewError,
                            onLoad = { onLoadAttachmentPreview(mediaId) },
                            onOpen = {
                                onLoadAttachmentBinary(mediaId)
                                expandedPhoto = ExpandedPhotoAttachment(
                                    mediaId = mediaId,
                                    filename = filename,
                                )
                            },
                        )
                    } else if (isAudio) {
                        // Plays from the full binary rather than a preview, using the binary
                        // loading flag and error.
                        AudioAttachmentPreview(
                            mediaId = mediaId,
                            binary = binary,
                            isLoading = isBinaryLoading,
                            error = binaryError,
                            onLoad = { onLoadAttachmentBinary(mediaId) },
                        )
                    }
                }
            }
        }
    }

    // The viewer reads the binary, loading flag and error by the stored id on every recomposition,
    // so it moves from loading text to the image as the caller updates the maps.
    expandedPhoto?.let { photo ->
        PhotoAttachmentViewer(
            attachment = photo,
            binary = binaries[photo.mediaId],
            isLoading = photo.mediaId in loadingBinaries,
            error = binaryErrors[photo.mediaId],
            onClose = { expandedPhoto = null },
        )
    }
}

/**
 * Shows one of three outcomes: a loading or retry state while no preview exists, an unavailable
 * message when the bytes do not decode, or the decoded image.
 */
@Composable
private fun PhotoAttachmentPreview(
    mediaId: String,
    preview: MessageAttachmentPreview?,
    isLoading: Boolean,
    error: String?,
    onLoad: () -> Unit,
    onOpen: () -> Unit,
) {
    if (preview == null) {
        // Without an error the preview is still being fetched; after an error a retry button is offered.
        if (error == null) {
            AttachmentLoadingText(
                mediaId = mediaId,
                tagPrefix = "photo-attachment-loading",
            )
        } else {
            // The retry button stays disabled while a retry is in flight, and its label switches
            // to the loading text during that time.
            AttachmentLoadButton(
                mediaId = mediaId,
                tagPrefix = "photo-attachment-load",
                isLoading = isLoading,
                label = stringResource(
                    if (isLoading) {
                        R.string.thread_attachment_loading_preview
                    } else {
                        R.string.thread_attachment_load_photo
                    },
                ),
                onClick = onLoad,
            )
        }
        // Placed after both branches so the error shows under the retry button; it draws nothing
        // when the error is null.
        AttachmentErrorText(mediaId = mediaId, error = error)
        return
    }

    // The decode is cached per preview id and byte array; arrays compare by identity, so a new
    // array with equal content decodes again.
    val bitmap = remember(preview.mediaId, preview.bytes) { decodeImageBitmap(preview.bytes) }
    // When decoding yields null, a fixed message replaces the image and no reload is offered.
    if (bitmap == null) {
        Text(
            text = stringResource(R.string.thread_attachment_preview_unavailable),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.testTag("photo-attachment-unavailable-$mediaId"),
        )
        return
    }

    // Fit keeps the aspect ratio inside the 220 dp height cap; a click opens the full-screen
    // viewer.
    Image(
        bitmap = bitmap,
        contentDescription = stringResource(R.string.thread_attachment_photo_preview),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .clickable(onClick = onOpen)
            .testTag("photo-attachment-$mediaId"),
        contentScale = ContentScale.Fit,
    )
}

/**
 * A full-screen black dialog showing the full binary, not the preview, with a close button in the
 * top end corner.
 */
@Composable
private fun PhotoAttachmentViewer(
    attachment: ExpandedPhotoAttachment,
    binary: MessageAttachmentBinary?,
    isLoading: Boolean,
    error: String?,
    onClose: () -> Unit,
) {
    val fallbackTitle = stringResource(R.string.thread_attachment_photo_viewer)
    // The filename already falls back to the media id, so this title is used only when that id is
    // blank too.
    val title = attachment.filename.ifBlank { fallbackTitle }
    // Turning off the platform default width lets the dialog fill the screen instead of the
    // narrower standard dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("photo-attachment-viewer-${attachment.mediaId}"),
            color = Color.Black,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // With no binary the key is null and the bitmap stays null.
                val bitmap = remember(binary?.mediaId, binary?.bytes) {
                    binary?.let { decodeImageBitmap(it.bytes) }
                }
                when {
                    // Order matters: a decoded image wins, then an undecodable binary, then an
                    // error, and the error is hidden while a reload is in flight. With no binary,
                    // no error and no load running, the loading text is still shown.
                    bitmap != null -> Image(
                        bitmap = bitmap,
                        contentDescription = title,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                            .testTag("photo-attachment-viewer-image-${attachment.mediaId}"),
                        contentScale = ContentScale.Fit,
                    )
                    binary != null -> Text(
                        text = stringResource(R.string.thread_attachment_preview_unavailable),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .testTag("photo-attachment-viewer-unavailable-${attachment.mediaId}"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    !isLoading && error != null -> Text(
                        text = error,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .testTag("photo-attachment-viewer-error-${attachment.mediaId}"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    else -> Text(
                        text = stringResource(R.string.thread_attachment_loading_preview),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp)
                            .testTag("photo-attachment-viewer-loading-${attachment.mediaId}"),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Drawn after the content so it sits above the image in the Box.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                        .testTag("photo-attachment-viewer-close-${attachment.mediaId}"),
                ) {
                    attachmentClosePhotoIcon()
                }
            }
        }
    }
}

/**
 * Follows the same states as the photo preview: loading text until an error arrives, then a retry
 * button with the error, and the player once bytes exist.
 */
@Composable
private fun AudioAttachmentPreview(
    mediaId: String,
    binary: MessageAttachmentBinary?,
    isLoading: Boolean,
    error: String?,
    onLoad: () -> Unit,
) {
    if (binary == null) {
        if (error == null) {
            AttachmentLoadingText(
                mediaId = mediaId,
                tagPrefix = "audio-attachment-loading",
            )
        } else {
            AttachmentLoadButton(
                mediaId = mediaId,
                tagPrefix = "audio-attachment-load",
                isLoading = isLoading,
                label = stringResource(
                    if (isLoading) {
                        R.string.thread_attachment_loading_preview
                    } else {
                        R.string.thread_attachment_load_audio
                    },
                ),
                onClick = onLoad,
            )
        }
        AttachmentErrorText(mediaId = mediaId, error = error)
        return
    }

    AudioAttachmentPlayer(
        mediaId = mediaId,
        binary = binary,
    )
}

/**
 * Disabled while loading, so repeated taps cannot request the same load again before the first
 * finishes.
 */
@Composable
private fun AttachmentLoadButton(
    mediaId: String,
    tagPrefix: String,
    isLoading: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.testTag("$tagPrefix-$mediaId"),
        enabled = !isLoading,
    ) {
        Text(label)
    }
}

/**
 * Photo and audio share this loading string and differ only by the tag prefix.
 */
@Composable
private fun AttachmentLoadingText(
    mediaId: String,
    tagPrefix: String,
) {
    Text(
        text = stringResource(R.string.thread_attachment_loading_preview),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.testTag("$tagPrefix-$mediaId"),
    )
}

/**
 * Draws nothing when there is no error; a long message is cut to two lines.
 */
@Composable
private fun AttachmentErrorText(
    mediaId: String,
    error: String?,
) {
    if (error == null) return
    Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.testTag("attachment-error-$mediaId"),
    )
}

/**
 * All four state values are keyed on the binary id and bytes, so a different binary starts with a
 * fresh flag, no player, no error and no cache file.
 */
@Composable
private fun AudioAttachmentPlayer(
    mediaId: String,
    binary: MessageAttachmentBinary,
) {
    val context = LocalContext.current
    // This flag follows only what this code sets; completion and error callbacks reset it, and it
    // is never read back from the player.
    var isPlaying by remember(binary.mediaId, binary.bytes) { mutableStateOf(false) }
    var player by remember(binary.mediaId, binary.bytes) { mutableStateOf<MediaPlayer?>(null) }
    var playerError by remember(binary.mediaId, binary.bytes) { mutableStateOf<String?>(null) }
    var cacheFile by remember(binary.mediaId, binary.bytes) { mutableStateOf<File?>(null) }

    // On leaving composition or a change of binary, the player created for these keys is released
    // and its cache file deleted.
    DisposableEffect(binary.mediaId, binary.bytes) {
        onDispose {
            player?.release()
            player = null
            cacheFile?.delete()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("audio-attachment-$mediaId"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The player is created on the first tap: the bytes are written to a cache file, or a
        // remaining non-empty one is reused, and the prepared player is stored in state. The same
        // tap then starts it. Any failure during creation sets playerError, which disables the
        // button for the rest of this binary's lifetime.
        IconButton(
            onClick = {
                val activePlayer = player ?: runCatching {
                    // Reuse the cached file only while it still holds data.
                    val activeFile = cacheFile?.takeIf { it.isFile && it.length() > 0L }
                        ?: writeAudioAttachmentCacheFile(context.cacheDir, binary).also { cacheFile = it }
                    // A MediaPlayer error reported later releases and clears the player; the error
                    // text it sets also disables the button.
                    createCachedFileMediaPlayer(
                        audioFile = activeFile,
                        onCompleted = { isPlaying = false },
                        onError = {
                            playerError = "Audio playback failed."
                            isPlaying = false
                            player?.release()
                            player = null
                        },
                    )
                }.onFailure { throwable ->
                    playerError = throwable.message ?: "Audio playback failed."
                }.getOrNull()
                    ?.also { player = it }

                activePlayer?.let { mediaPlayer ->
                    runCatching {
                        // The toggle trusts the local flag instead of asking the player whether it
                        // is playing.
                        if (isPlaying) {
                            mediaPlayer.pause()
                            isPlaying = false
                        } else {
                            mediaPlayer.start()
                            isPlaying = true
                        }
                    }.onFailure { throwable ->
                        playerError = throwable.message ?: "Audio playback failed."
                        // A failed start or pause releases the player; since playerError is now
                        // set, the button stays disabled and no new player is made.
                        isPlaying = false
                        player?.release()
                        player = null
                    }
                }
            },
            enabled = playerError == null,
            modifier = Modifier.testTag("audio-attachment-play-$mediaId"),
        ) {
            // The icon and its description both follow the local playing flag.
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(
                    if (isPlaying) {
                        R.string.thread_attachment_pause_audio
                    } else {
                        R.string.thread_attachment_play_audio
                    },
                ),
            )
        }
        // The row text shows the playback error in place of the ready message.
        Text(
            text = playerError ?: stringResource(R.string.thread_attachment_audio_ready),
            color = if (playerError == null) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Builds a player for a cache file and prepares it before returning. An empty or missing file
 * throws IllegalArgumentException, which the caller's runCatching turns into playerError.
 */
private fun createCachedFileMediaPlayer(
    audioFile: File,
    onCompleted: () -> Unit,
    onError: () -> Unit,
): MediaPlayer {
    require(audioFile.isFile && audioFile.length() > 0L) { "Audio attachment is empty." }
    return MediaPlayer().apply {
        setDataSource(audioFile.absolutePath)
        setOnCompletionListener {
            onCompleted()
            // Rewinds after completion so the next start plays from the beginning; a failing seek
            // is ignored.
            runCatching { seekTo(0) }
        }
        setOnErrorListener { _, _, _ ->
            onError()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Preparation is synchronous, so start() can be called in the same click that created the
        // player. A player that cannot prepare is released before the error reaches the caller.
        runCatching { prepare() }.onFailure { release() }.getOrThrow()
    }
}

/**
 * Writes the bytes to a new uniquely named file under a "message-audio" folder in the cache
 * directory; deleting it is left to the player's dispose step. Empty bytes throw before any file
 * is made, and the mkdirs result is not checked, so a missing folder surfaces as an exception from
 * createTempFile.
 */
fun writeAudioAttachmentCacheFile(cacheDir: File, binary: MessageAttachmentBinary): File {
    require(binary.bytes.isNotEmpty()) { "Audio attachment is empty." }
    val dir = File(cacheDir, "message-audio").apply { mkdirs() }
    val file = File.createTempFile(
        "attachment-",
        audioAttachmentCacheSuffix(binary.mimeType),
        dir,
    )
    file.writeBytes(binary.bytes)
    return file
}

/**
 * Chooses the file extension from the normalized MIME type; for example "audio/x-m4a" gives
 * ".m4a", and any type not listed gives ".audio".
 */
fun audioAttachmentCacheSuffix(mimeType: String): String =
    when (normalizedMimeType(mimeType)) {
        "audio/mpeg", "audio/mp3" -> ".mp3"
        "audio/mp4", "audio/m4a", "audio/aac", "audio/x-m4a" -> ".m4a"
        "audio/wav", "audio/wave", "audio/x-wav" -> ".wav"
        "audio/ogg", "application/ogg" -> ".ogg"
        "audio/webm" -> ".webm"
        else -> ".audio"
    }

/**
 * Accepts "voice" and "audio" regardless of case and surrounding spaces; an empty string returns
 * false.
 */
fun isAudioAttachmentKind(kind: String): Boolean {
    val normalized = kind.trim().lowercase(Locale.ROOT)
    return normalized == "voice" || normalized == "audio"
}

/**
 * Accepts "photo", "image" and "picture" regardless of case and surrounding spaces.
 */
fun isPhotoAttachmentKind(kind: String): Boolean {
    val normalized = kind.trim().lowercase(Locale.ROOT)
    return normalized == "photo" || normalized == "image" || normalized == "picture"
}

/**
 * Only the word "video" counts; there is no video player, so it changes just the icon.
 */
fun isVideoAttachmentKind(kind: String): Boolean {
    val normalized = kind.trim().lowercase(Locale.ROOT)
    return normalized == "video"
}

/**
 * Uses 1024-based units and clamps negatives to 0. Exact multiples print as whole numbers and
 * others with one decimal in Locale.US, so the separator is always a dot: 512 gives "512 B", 2048
 * gives "2 KB", 1536 gives "1.5 KB", and 1572864 gives "1.5 MB". Sizes above 1024 MB still use MB.
 */
fun formatAttachmentSize(sizeBytes: Long): String {
    val bytes = sizeBytes.coerceAtLeast(0)
    return when {
        bytes < 1024 -> "$bytes B"
        // Just below the MB limit, rounding can show the limit itself: 1048575 bytes prints as
        // "1024.0 KB".
        bytes < 1024 * 1024 -> {
            val value = bytes.toDouble() / 1024.0
            if (bytes % 1024 == 0L) {
                "${value.toInt()} KB"
            } else {
                String.format(Locale.US, "%.1f KB", value)
            }
        }
        else -> {
            val value = bytes.toDouble() / (1024.0 * 1024.0)
            if (bytes % (1024 * 1024) == 0L) {
                "${value.toInt()} MB"
            } else {
                String.format(Locale.US, "%.1f MB", value)
            }
        }
    }
}
