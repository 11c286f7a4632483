/*
 * Handle to an open realtime connection that the caller can close.
 */
package net.dalritec.android.feature.thread

interface RealtimeSocket {
    fun close()
}
