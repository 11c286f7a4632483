/*
 * Pairs a conversation id with the reason a media asset is read.
 */
package net.dalritec.android.core.model

data class MediaAssetReadContext(
    val conversationId: String,
    val purpose: MediaAssetReadPurpose,
)
