package net.dalritec.android.feature.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NativePushDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Does nothing without a ticket of the exact shape the dismiss intent carries.
        nativePushTicket(context, intent, NativePushDismissAction)?.let { ticket ->
            NativePushRuntime.get(context).dismiss(ticket)
        }
    }
}
