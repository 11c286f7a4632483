package net.dalritec.android.feature.thread

/** Snapshot of one receipt participant. */
data class ThreadReceiptParticipant(
    val userId: String,
    val deliveredSeq: Long,
    val readSeq: Long,
)
