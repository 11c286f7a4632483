/*
 * Connection callbacks; open and close default to no-ops, messages and failures must be
 * implemented.
 */
package net.dalritec.android.feature.thread

interface RealtimeSocketListener {
    fun onOpen() = Unit

    fun onMessage(text: String)

    fun onFailure(error: Throwable)

    fun onClosed() = Unit
}
