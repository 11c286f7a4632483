/*
 * Picks the receipt indicator for a message: null unless the trimmed actor sent it, it is not
 * deleted and its sequence is positive.
 */
package net.dalritec.android.feature.thread

fun resolveThreadReceiptStatus(
    message: ThreadReceiptMessage,
    actorUserId: String?,
    participantReceipts: List<ThreadReceiptParticipant>,
): ThreadReceiptVisualStatus? {
    val actorId = actorUserId?.trim().orEmpty()
    val messageSequence = message.sequence.coerceAtLeast(0L)
    if (actorId.isEmpty() || message.senderUserId != actorId || message.deleted || messageSequence <= 0L) {
        return null
    }
    val otherParticipants = participantReceipts.filter { it.userId.trim() != actorId }
    if (otherParticipants.isEmpty()) return ThreadReceiptVisualStatus.Sent
    // Read requires every other participant's readSeq to reach the sequence; for sequence 5 with
    // readSeqs 5 and 4, the result is Sent.
    return if (otherParticipants.all { it.readSeq.coerceAtLeast(0L) >= messageSequence }) {
        ThreadReceiptVisualStatus.Read
    } else {
        ThreadReceiptVisualStatus.Sent
    }
}
