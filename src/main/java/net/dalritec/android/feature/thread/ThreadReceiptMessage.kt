package net.dalritec.android.feature.thread

/** receipt 所需的消息元信息。 */
data class ThreadReceiptMessage(
    val sequence: Long,
    val senderUserId: String,
    val deleted: Boolean,
)
