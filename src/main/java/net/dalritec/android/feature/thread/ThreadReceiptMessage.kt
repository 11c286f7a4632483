package net.dalritec.android.feature.thread

/** Message metadata that receipts need. */
data class ThreadReceiptMessage(
    val sequence: Long,
    val senderUserId: String,
    val deleted: Boolean,
)
