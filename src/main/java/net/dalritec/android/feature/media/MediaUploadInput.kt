/*
 * Bundles one upload's raw bytes with its kind, MIME type, optional filename and metadata.
 */
package net.dalritec.android.feature.media

import net.dalritec.android.core.model.MediaAssetMetadata

data class MediaUploadInput(
    val kind: MediaUploadKind,
    val filename: String? = null,
    val mimeType: String,
    val bytes: ByteArray,
    val metadata: MediaAssetMetadata = MediaAssetMetadata(),
)
