package net.dalritec.android.feature.thread

/** 单条消息的回执视觉状态。 */
enum class ThreadReceiptVisualStatus {
    /**
     * There are only two states, with no delivered state, though participants also track
     * deliveredSeq.
     */
    Sent,
    Read,
}
