/*
 * Serializable snapshot of one chat thread, bundling its id, kind, messages and receipt
 * participants together.
 */
package net.dalritec.android.feature.thread

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedThreadState(
    val chatId: String,
    val kind: String,
    val messages: List<CachedThreadMessage>,
    val receipts: List<CachedThreadReceiptParticipant>,
)
