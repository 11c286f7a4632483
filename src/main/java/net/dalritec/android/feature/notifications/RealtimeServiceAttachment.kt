package net.dalritec.android.feature.notifications

/**
 * What RealtimeBackgroundDelivery.attach answers a service: keep running, stop, or try again once
 * the stored login can be read.
 */
internal enum class RealtimeServiceAttachment {
    Attached,
    Rejected,
    WaitingForLogin,
}
