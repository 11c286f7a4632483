/*
 * Builds and parses the intents behind native push notifications, carrying a ticket inside a
 * custom-scheme URI. nativePushPendingIntent wraps the ticket as an open intent for MainActivity
 * or, when a receiver class is given, as a dismiss broadcast. nativePushTicket reverses this: it
 * returns the ticket only when the action, scheme, authority and both path segments match exactly.
 */
package net.dalritec.android.feature.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import net.dalritec.android.MainActivity

internal const val NativePushOpenAction = "OPEN_NATIVE_NOTIFICATION"
internal const val NativePushDismissAction = "DISMISS_NATIVE_NOTIFICATION"
private const val NativePushIntentScheme = "dalritec-notification"

internal fun nativePushPendingIntent(
    context: Context,
    ticket: String,
    flags: Int,
    dismissReceiver: Class<out BroadcastReceiver>? = null,
): PendingIntent? {
    val purpose = if (dismissReceiver == null) NativePushOpenAction else NativePushDismissAction
    val intent = Intent(context, dismissReceiver ?: MainActivity::class.java)
        .setAction("${context.packageName}.$purpose")
        .setData(
            Uri.Builder()
                .scheme(NativePushIntentScheme)
                .authority(context.packageName)
                .appendPath(purpose)
                .appendPath(ticket)
                .build(),
        )
    return if (dismissReceiver == null) {
        // These flags make an existing MainActivity on the stack receive the intent instead of a
        // new copy being stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is always 0, so the per-ticket data URI is what keeps the
        // PendingIntents for different tickets apart.
        PendingIntent.getActivity(context, 0, intent, flags)
    } else {
        PendingIntent.getBroadcast(context, 0, intent, flags)
    }
}

internal fun nativePushTicket(context: Context, intent: Intent?, purpose: String): String? {
    if (intent?.action != "${context.packageName}.$purpose") return null
    val data = intent.data ?: return null
    if (data.scheme != NativePushIntentScheme ||
        data.authority != context.packageName ||
        data.query != null ||
        data.fragment != null
    ) {
        return null
    }
    val segments = data.pathSegments
    // With purpose OPEN_NATIVE_NOTIFICATION, the path /OPEN_NATIVE_NOTIFICATION/abc yields abc,
    // but only if isNativePushKey accepts it.
    return segments.takeIf { it.size == 2 && it[0] == purpose }?.get(1)?.takeIf(::isNativePushKey)
}
