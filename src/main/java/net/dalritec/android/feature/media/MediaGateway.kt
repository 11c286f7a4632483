/*
 * Declares the remote media calls: a three-step upload (initiate, send the bytes to the returned
 * upload path, finalize by upload id), reads of asset metadata, binaries and previews, and
 * builders for binary and preview URLs. Each upload step takes an optional validateAccessToken
 * callback of String?, and MediaRepository passes its scope's requireAccessToken there.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.model.FinalizeMediaUploadRequest
import net.dalritec.android.core.model.FinalizeMediaUploadResponse
import net.dalritec.android.core.model.InitiateMediaUploadRequest
import net.dalritec.android.core.model.InitiateMediaUploadResponse
import net.dalritec.android.core.model.MediaAssetReadContext
import net.dalritec.android.core.model.MediaAssetResponse
import net.dalritec.android.core.model.UploadBinaryResponse
import net.dalritec.android.core.network.GatewayBinaryResponse
import okhttp3.HttpUrl

interface MediaGateway {
    fun initiateMediaUpload(
        request: InitiateMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): InitiateMediaUploadResponse

    /**
     * uploadPath and method come from the initiate response, and MediaRepository only sends PUT or
     * POST here.
     */
    fun uploadMediaBinary(
        uploadPath: String,
        method: String,
        bytes: ByteArray,
        mimeType: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): UploadBinaryResponse

    fun finalizeMediaUpload(
        uploadId: String,
        request: FinalizeMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): FinalizeMediaUploadResponse

    /**
     * context is optional only here; MediaRepository's status polling calls this without one.
     */
    fun getMediaAsset(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): MediaAssetResponse

    fun getMediaAssetBinary(
        assetId: String,
        context: MediaAssetReadContext,
    ): GatewayBinaryResponse

    fun getMediaAssetPreview(
        assetId: String,
        context: MediaAssetReadContext,
    ): GatewayBinaryResponse

    fun mediaAssetBinaryUrl(
        assetId: String,
        context: MediaAssetReadContext,
    ): HttpUrl

    fun mediaAssetPreviewUrl(
        assetId: String,
        context: MediaAssetReadContext,
    ): HttpUrl
}
