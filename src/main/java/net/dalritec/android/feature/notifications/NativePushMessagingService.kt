/*
 * Forwards Firebase Cloud Messaging callbacks to the runtime for this service: data messages
 * become parsed events, and token refreshes and deleted-message notices pass straight through.
 */
package net.dalritec.android.feature.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativePushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Only data-only messages go on; any message with a notification payload is ignored, as is
        // a null parse result.
        if (message.notification != null) return
        val event = NativePushEvent.fromProvider(
            data = message.data,
            sentAt = message.sentTime,
            ttlSeconds = message.ttl,
            now = System.currentTimeMillis(),
        ) ?: return
        NativePushRuntime.get(this).receive(event)
    }

    override fun onNewToken(token: String) {
        NativePushRuntime.get(this).tokenChanged(token)
    }

    override fun onDeletedMessages() {
        NativePushRuntime.get(this).historyWasInterrupted()
    }
}
