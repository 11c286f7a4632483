/*
 * Implements MediaGateway by forwarding every call to GatewayApi. Each method passes its arguments
 * through unchanged and returns the api's result as is, with no checks, caching or state beyond
 * the api reference. The three upload methods also hand on the optional validateAccessToken
 * callback. The read methods take a MediaAssetReadContext instead, which is nullable only for
 * getMediaAsset.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.model.FinalizeMediaUploadRequest
import net.dalritec.android.core.model.FinalizeMediaUploadResponse
import net.dalritec.android.core.model.InitiateMediaUploadRequest
import net.dalritec.android.core.model.InitiateMediaUploadResponse
import net.dalritec.android.core.model.MediaAssetReadContext
import net.dalritec.android.core.model.MediaAssetResponse
import net.dalritec.android.core.model.UploadBinaryResponse
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayBinaryResponse

import okhttp3.HttpUrl

class GatewayMediaGateway(
    private val api: GatewayApi,
) : MediaGateway {
    override fun initiateMediaUpload(
        request: InitiateMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)?,
    ): InitiateMediaUploadResponse = api.initiateMediaUpload(request, validateAccessToken)

    /**
     * The upload target arrives as a path plus an HTTP method, and both are passed on as received
     * along with the bytes and MIME type.
     */
    override fun uploadMediaBinary(
        uploadPath: String,
        method: String,
        bytes: ByteArray,
        mimeType: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): UploadBinaryResponse = api.uploadMediaBinary(uploadPath, method, bytes, mimeType, validateAccessToken)

    override fun finalizeMediaUpload(
        uploadId: String,
        request: FinalizeMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)?,
    ): FinalizeMediaUploadResponse = api.finalizeMediaUpload(uploadId, request, validateAccessToken)

    /**
     * Only this read accepts a null context; the binary and preview reads below require one.
     */
    override fun getMediaAsset(
        assetId: String,
        context: MediaAssetReadContext?,
    ): MediaAssetResponse = api.getMediaAsset(assetId, context)

    override fun getMediaAssetBinary(
        assetId: String,
        context: MediaAssetReadContext,
    ): GatewayBinaryResponse = api.getMediaAssetBinary(assetId, context)

    /**
     * Builds a URL for the asset binary rather than fetching it, taking the same arguments as
     * getMediaAssetBinary.
     */
    override fun mediaAssetBinaryUrl(
        assetId: String,
        context: MediaAssetReadContext,
    ): HttpUrl = api.mediaAssetBinaryUrl(assetId, context)

    override fun getMediaAssetPreview(
        assetId: String,
        context: MediaAssetReadContext,
    ): GatewayBinaryResponse = api.getMediaAssetPreview(assetId, context)

    override fun mediaAssetPreviewUrl(
        assetId: String,
        context: MediaAssetReadContext,
    ): HttpUrl = api.mediaAssetPreviewUrl(assetId, context)
}
