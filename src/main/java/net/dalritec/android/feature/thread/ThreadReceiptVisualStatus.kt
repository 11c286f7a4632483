package net.dalritec.android.feature.thread

/** Receipt status of one message, as it is shown. */
enum class ThreadReceiptVisualStatus {
    /**
     * There are only two states, with no delivered state, though participants also track
     * deliveredSeq.
     */
    Sent,
    Read,
}
