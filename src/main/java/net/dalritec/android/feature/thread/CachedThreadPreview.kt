/*
 * Plain serializable record of one message preview; senderLabel and attachmentKind may be null.
 */
package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable

/**
 * Without defaults, every property, including nullable ones, must appear in decoded input.
 */
@Serializable
data class CachedThreadPreview(
    val sequence: Long,
    val updatedAt: String,
    val text: String,
    val senderUserId: String,
    val senderLabel: String?,
    val deleted: Boolean,
    val attachmentKind: String?
)
