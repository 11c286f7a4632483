/*
 * Holds one realtime chat thread event: a required type and chat id, plus optional payload fields.
 */
package net.dalritec.android.feature.thread

/**
 * Fields after chatId default to null, so a caller passes only the ones a given event carries.
 */
data class ThreadRealtimeEvent(
    val type: String,
    val chatId: String,
    val message: ThreadMessage? = null,
    val receiptUserId: String? = null,
    val deliveredSeq: Long? = null,
    val readSeq: Long? = null,
    val updatedAt: String? = null,
    val conversationType: String? = null,
    val lifecycleState: String? = null,
    val actorUserId: String? = null,
    val occurredAt: String? = null,
    val androidNotificationEventKey: String? = null,
)
