/*
 * Contract for background notification delivery: callers observe its state and foreground realtime
 * events as flows, and drive it through activity lifecycle calls, start and stop, and opening a
 * notification by ticket.
 */
package net.dalritec.android.feature.notifications

import android.app.Activity
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import net.dalritec.android.feature.thread.ThreadRealtimeEvent

internal interface BackgroundNotificationDelivery {
    val state: StateFlow<BackgroundNotificationState>
    val foregroundEvents: SharedFlow<ThreadRealtimeEvent>

    fun refreshAvailability()

    fun activityResumed(activity: Activity)

    fun activityPaused(activity: Activity)

    fun start(expectedToken: String): Boolean

    fun stop()

    fun open(ticket: String): BackgroundNotificationOpen?
}
