/*
 * Takes a push ticket for the dismiss action from the broadcast and hands it to the application's
 * background delivery for dismissal. It does nothing without a ticket or a NativePushApplication.
 */
package net.dalritec.android.feature.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RealtimeBackgroundDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        nativePushTicket(context, intent, NativePushDismissAction)?.let { ticket ->
            (context.applicationContext as? NativePushApplication)
                ?.backgroundDelivery
                ?.dismiss(ticket)
        }
    }
}
