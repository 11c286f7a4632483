/*
 * Opens a realtime connection with a token, reporting events to a listener.
 */
package net.dalritec.android.feature.thread

interface RealtimeSocketFactory {
    fun open(
        url: String,
        accessToken: String,
        listener: RealtimeSocketListener,
    ): RealtimeSocket
}
