/*
 * Bundles image bytes for upload with their MIME type, optional filename, metadata and a
 * compressed flag.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.model.MediaAssetMetadata

data class CompressedImageUpload(
    val bytes: ByteArray,
    val mimeType: String,
    val filename: String?,
    val metadata: MediaAssetMetadata,
    val isCompressed: Boolean,
)
