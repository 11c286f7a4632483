package net.dalritec.android.feature.thread

/** receipt 参与者快照。 */
data class ThreadReceiptParticipant(
    val userId: String,
    val deliveredSeq: Long,
    val readSeq: Long,
)
