/*
 * Turns gateway calls into checked media operations for the current account. An upload runs
 * initiate, binary upload and finalize, then polls until the asset is ready; reads return
 * message-attachment previews or binaries and conversation avatars, served from LocalBinaryCache
 * when it has the key. Every operation captures an AccountCacheScope and checks it again with
 * requireCurrent after each gateway call and cache access. Cache keys come from scope.key with a
 * per-kind prefix, and an upload stores its bytes under the same key that a later binary read
 * uses.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.captureAccountCacheScope
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.FinalizeMediaUploadRequest
import net.dalritec.android.core.model.FinalizeMediaUploadResponse
import net.dalritec.android.core.model.InitiateMediaUploadRequest
import net.dalritec.android.core.model.MediaAssetMetadata
import net.dalritec.android.core.model.MediaAssetReadContext
import net.dalritec.android.core.model.MediaAssetReadPurpose
import net.dalritec.android.core.model.MessageAttachmentMetadata
import net.dalritec.android.core.model.conversationAvatarKey
import net.dalritec.android.core.session.SessionState
import okhttp3.HttpUrl

/**
 * binaryCache may be null, which turns every cache read and write into a no-op; pollAttempts and
 * pollIntervalMillis bound waitForReady, and sleep can be replaced so the wait does not block.
 */
internal class MediaRepository(
    private val gateway: MediaGateway,
    private val binaryCache: LocalBinaryCache? = null,
    private val cacheOwnerId: () -> String = { "" },
    private val pollAttempts: Int = 12,
    private val pollIntervalMillis: Long = 700,
    private val sleep: (Long) -> Unit = { millis -> Thread.sleep(millis) },
    private val accessTokenProvider: (() -> String?)? = null,
    private val sessionGeneration: (() -> Long)? = null,
    private val readSessionState: (() -> SessionState?)? = null,
) {
    private fun captureScope(): AccountCacheScope = captureAccountCacheScope(
        cacheOwnerId = cacheOwnerId,
        accessTokenProvider = accessTokenProvider,
        sessionGeneration = sessionGeneration,
        readSessionState = readSessionState,
    )

    // requestScope lets a caller pin a scope it has already captured; otherwise a new one is
    // taken, and it is checked before the first call and after each step.
    internal fun uploadAttachment(
        input: MediaUploadInput,
        requestScope: AccountCacheScope? = null,
    ): MediaUploadResult {
        // Normalizing first means empty bytes or a MIME type that does not fit the kind is
        // rejected before any network call.
        val normalizedInput = input.normalized()
        val scope = requestScope ?: captureScope()
        scope.requireCurrent()
        val initiated = gateway.initiateMediaUpload(
            request = InitiateMediaUploadRequest(
                kind = normalizedInput.kind.wireName,
                filename = normalizedInput.filename,
                sizeBytes = normalizedInput.bytes.size.toLong(),
            ),
            validateAccessToken = scope::requireAccessToken,
        )
        scope.requireCurrent()

        // The upload path must be non-blank, and the method is upper-cased and limited to PUT or
        // POST before any bytes are sent.
        val uploaded = gateway.uploadMediaBinary(
            uploadPath = initiated.binaryUploadUrl.requireNonBlank("binary_upload_url"),
            method = initiated.binaryUploadMethod.normalizeBinaryMethod(),
            bytes = normalizedInput.bytes,
            mimeType = normalizedInput.mimeType,
            validateAccessToken = scope::requireAccessToken,
        )
        scope.requireCurrent()

        // Finalize reports the size and MIME type from the upload response, not from the local
        // input; a reported size of 0 or less is sent as 1.
        val finalize = gateway.finalizeMediaUpload(
            uploadId = initiated.uploadId.requireIdentifier("upload_id"),
            request = FinalizeMediaUploadRequest(
                sizeBytes = uploaded.sizeBytes.coerceAtLeast(1),
                mimeType = uploaded.mimeType.normalizedMimeType(),
                filename = normalizedInput.filename,
                metadata = normalizedInput.metadata,
            ),
            validateAccessToken = scope::requireAccessToken,
        )
        scope.requireCurrent()

        // The original bytes are cached under the attachment key of the new asset id, so a later
        // getMessageAttachmentBinary for that asset can be served without a download.
        return waitForReady(finalize, scope).also { result ->
            cacheBinary(
                scope.key("message-attachment", result.assetId),
                normalizedInput.bytes,
                result.mimeType,
                scope,
            )
            scope.requireCurrent()
        }
    }

    /** Returns sanitized metadata for an existing message attachment; this is not an upload API. */
    fun getMessageAttachmentMetadata(mediaId: String, conversationId: String): MessageAttachmentMetadata {
        val scope = captureScope()
        val metadata = gateway.getMediaAsset(
            assetId = mediaId.requireIdentifier("media_id"),
            context = conversationId.messageAttachmentReadContext(),
        )
        scope.requireCurrent()
        // A blank filename falls back to the asset id, kind and status are lower-cased, a negative
        // size becomes 0 and a blank MIME type becomes application/octet-stream.
        return MessageAttachmentMetadata(
            mediaId = metadata.assetId,
            filename = metadata.filename?.trim()?.takeIf(String::isNotEmpty) ?: metadata.assetId,
            kind = metadata.kind.trim().lowercase(),
            status = metadata.status.trim().lowercase(),
            sizeBytes = metadata.sizeBytes.coerceAtLeast(0),
            mimeType = metadata.mimeType.normalizedMimeType(),
        )
    }

    // Only builds the URL: there is no scope capture, cache access or download here.
    fun messageAttachmentBinaryUrl(mediaId: String, conversationId: String): HttpUrl =
        gateway.mediaAssetBinaryUrl(
            assetId = mediaId.requireIdentifier("media_id"),
            context = conversationId.messageAttachmentReadContext(),
        )

    fun messageAttachmentPreviewUrl(mediaId: String, conversationId: String): HttpUrl =
        gateway.mediaAssetPreviewUrl(
            assetId = mediaId.requireIdentifier("media_id"),
            context = conversationId.messageAttachmentReadContext(),
        )

    /** Reads preview bytes from the local cache or, failing that, from the gateway. */
    fun getMessageAttachmentPreview(mediaId: String, conversationId: String): MessageAttachmentPreview {
        // The id is validated before the scope is captured, so an empty id or one containing '/'
        // fails without touching the cache or the gateway.
        val validMediaId = mediaId.requireIdentifier("media_id")
        val scope = captureScope()
        // Preview bytes use a separate prefix from the full binary, which is cached under
        // message-attachment.
        val cacheKey = scope.key("message-attachment-preview", validMediaId)
        binaryCache?.read(cacheKey)?.let {
            // A cache hit returns a copy of the cached bytes and falls back to
            // application/octet-stream when no MIME type was stored.
            return MessageAttachmentPreview(validMediaId, it.bytes.copyOf(), it.mimeType?.normalizedMimeType() ?: "application/octet-stream").also { scope.requireCurrent() }
        }
        scope.requireCurrent()
        val preview = gateway.getMediaAssetPreview(
            assetId = validMediaId,
            context = conversationId.messageAttachmentReadContext(),
        )
        // A missing or blank content type from the gateway labels the preview image/jpeg, while
        // "Image/PNG; q=1" becomes image/png.
        val result = MessageAttachmentPreview(
            mediaId = validMediaId,
            bytes = preview.bytes,
            mimeType = preview.contentType?.normalizedMimeType("image/jpeg") ?: "image/jpeg",
        )
        // The result is cached only after the scope passes this check, and it is checked again
        // after the write before returning.
        scope.requireCurrent()
        cacheBinary(cacheKey, result.bytes, result.mimeType, scope)
        scope.requireCurrent()
        return result
    }

    /** Reads full attachment bytes from the local cache or, failing that, from the gateway. */
    fun getMessageAttachmentBinary(mediaId: String, conversationId: String): MessageAttachmentBinary {
        val validMediaId = mediaId.requireIdentifier("media_id")
        val scope = captureScope()
        val cacheKey = scope.key("message-attachment", validMediaId)
        binaryCache?.read(cacheKey)?.let {
            // As on the preview path, a hit returns a copy of the cached bytes.
            return MessageAttachmentBinary(validMediaId, it.bytes.copyOf(), it.mimeType?.normalizedMimeType() ?: "application/octet-stream").also { scope.requireCurrent() }
        }
        scope.requireCurrent()
        val binary = gateway.getMediaAssetBinary(
            assetId = validMediaId,
            context = conversationId.messageAttachmentReadContext(),
        )
        // Unlike previews, a missing or blank content type here becomes application/octet-stream.
        val result = MessageAttachmentBinary(
            mediaId = validMediaId,
            bytes = binary.bytes,
            mimeType = binary.contentType?.normalizedMimeType() ?: "application/octet-stream",
        )
        scope.requireCurrent()
        cacheBinary(cacheKey, result.bytes, result.mimeType, scope)
        scope.requireCurrent()
        return result
    }

    /** Reads conversation avatar bytes, identified by the composite conversation/asset key. */
    fun getConversationAvatarBinary(assetId: String, conversationId: String): AvatarBinary {
        val validAssetId = assetId.requireIdentifier("asset_id")
        val validConversationId = conversationId.requireIdentifier("conversation_id")
        // Both the cache key and AvatarBinary.key use this composite rather than the bare asset
        // id.
        val compositeAssetKey = conversationAvatarKey(
            conversationId = validConversationId,
            assetId = validAssetId,
        )
        val scope = captureScope()
        val cacheKey = scope.key("conversation-avatar", compositeAssetKey)
        binaryCache?.read(cacheKey)?.let {
            // On a hit the stored MIME type is returned as it is and may be null; it is not
            // normalized.
            return AvatarBinary(compositeAssetKey, it.bytes.copyOf(), it.mimeType).also { scope.requireCurrent() }
        }
        scope.requireCurrent()
        // Avatar reads use the binary endpoint with the CONVERSATION_AVATAR purpose instead of the
        // message-attachment context.
        val binary = gateway.getMediaAssetBinary(
            assetId = validAssetId,
            context = MediaAssetReadContext(
                conversationId = validConversationId,
                purpose = MediaAssetReadPurpose.CONVERSATION_AVATAR,
            ),
        )
        // mimeType stays null when the gateway sends no content type.
        val result = AvatarBinary(
            key = compositeAssetKey,
            bytes = binary.bytes.copyOf(),
            mimeType = binary.contentType?.normalizedMimeType(),
        )
        scope.requireCurrent()
        cacheBinary(cacheKey, result.bytes, result.mimeType, scope)
        scope.requireCurrent()
        return result
    }

    // Returns a copy of the input fixed up for its kind; every kind first rejects empty bytes.
    private fun MediaUploadInput.normalized(): MediaUploadInput {
        require(bytes.isNotEmpty()) { "media bytes must not be empty" }

        return when (kind) {
            MediaUploadKind.File -> {
                // Files take their filename and MIME type from AttachmentPickerPolicy, and any
                // metadata from the caller is replaced by an empty MediaAssetMetadata.
                val safeFile = AttachmentPickerPolicy.validateSafeFile(filename, mimeType)
                copy(
                    filename = safeFile.filename,
                    mimeType = safeFile.mimeType,
                    metadata = MediaAssetMetadata(),
                )
            }
            MediaUploadKind.Voice -> {
                // A blank MIME type defaults to audio/mp4, so only a non-blank non-audio type is
                // rejected below; the codec is set to opus.
                val normalizedMimeType = mimeType.normalizedMimeType("audio/mp4")
                require(normalizedMimeType.startsWith("audio/")) { "voice upload must use an audio content type" }
                copy(
                    filename = filename?.let(AttachmentPickerPolicy::normalizeFilename),
                    mimeType = normalizedMimeType,
                    metadata = metadata.copy(codec = VOICE_MESSAGE_FINALIZE_CODEC),
                )
            }
            MediaUploadKind.Video -> {
                // A declared video type wins; otherwise the type is inferred, so a declared
                // application/octet-stream with an mp4 ftyp header resolves to video/mp4.
                val normalizedMimeType = resolveMediaUploadMimeType(mimeType, filename, bytes, "video/")
                require(normalizedMimeType.startsWith("video/")) { "video upload must use a video content type" }
                copy(
                    filename = filename?.let(AttachmentPickerPolicy::normalizeFilename),
                    mimeType = normalizedMimeType,
                )
            }
            MediaUploadKind.Photo, MediaUploadKind.Avatar -> {
                val normalizedMimeType = resolveMediaUploadMimeType(mimeType, filename, bytes, "image/")
                require(normalizedMimeType.startsWith("image/")) { "photo upload must use an image content type" }
                // Missing dimensions count as 0, so photos and avatars without both a positive
                // width and a positive height are rejected.
                require((metadata.width ?: 0) > 0 && (metadata.height ?: 0) > 0) {
                    "photo upload metadata must include positive width and height"
                }
                copy(
                    filename = filename?.let(AttachmentPickerPolicy::normalizeFilename),
                    mimeType = normalizedMimeType,
                )
            }
        }
    }

    // Used for every message-attachment read, so the conversation id is trimmed and must be
    // non-empty and free of '/'.
    private fun String.messageAttachmentReadContext(): MediaAssetReadContext =
        MediaAssetReadContext(
            conversationId = requireIdentifier("conversation_id"),
            purpose = MediaAssetReadPurpose.MESSAGE_ATTACHMENT,
        )

    // Cache failures are ignored; the write is only kept while the scope is still current.
    private fun cacheBinary(key: String, bytes: ByteArray, mimeType: String?, scope: AccountCacheScope) {
        runCatching { binaryCache?.write(key, bytes, mimeType, scope::requireCurrent) }
    }

    private fun waitForReady(
        response: FinalizeMediaUploadResponse,
        scope: AccountCacheScope,
    ): MediaUploadResult {
        // The finalize response may already be terminal, in which case no polling happens.
        var currentStatus = response.status.trim().lowercase()
        if (currentStatus == "ready") {
            return response.toUploadResult()
        }
        if (currentStatus == "failed") {
            throw IllegalStateException("Media processing failed.")
        }
        // A blank status is reported as processing if every poll also comes back blank.
        currentStatus = currentStatus.ifEmpty { "processing" }

        // At least one poll runs even when pollAttempts is 0 or negative; the defaults allow 12
        // polls and at most 11 sleeps of 700 ms, about 7.7 s of waiting.
        repeat(pollAttempts.coerceAtLeast(1)) { attemptIndex ->
            scope.requireCurrent()
            val status = gateway.getMediaAsset(response.assetId.requireIdentifier("asset_id"))
            scope.requireCurrent()
            val normalizedStatus = status.status.trim().lowercase()
            // A blank poll status keeps the last non-blank one for the timeout message.
            currentStatus = normalizedStatus.ifEmpty { currentStatus }
            when (normalizedStatus) {
                "ready" -> return status.toUploadResult()
                "failed" -> {
                    // A non-blank errorCode is appended, so " X " gives "Media processing failed
                    // (X).".
                    val reason = status.errorCode?.trim()?.takeIf(String::isNotEmpty)
                    val suffix = reason?.let { " ($it)" } ?: ""
                    throw IllegalStateException("Media processing failed$suffix.")
                }
            }
            // There is no sleep after the last attempt, and none at all when the interval is 0 or
            // less.
            if (attemptIndex < pollAttempts - 1 && pollIntervalMillis > 0) {
                sleep(pollIntervalMillis)
            }
        }

        throw IllegalStateException("Media processing timed out ($currentStatus).")
    }
}
