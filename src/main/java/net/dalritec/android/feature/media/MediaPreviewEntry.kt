/*
 * Holds one local preview id and its preview URI, as returned by MediaPreviewCache.
 */
package net.dalritec.android.feature.media

data class MediaPreviewEntry(
    val localId: String,
    val previewUri: String,
)
