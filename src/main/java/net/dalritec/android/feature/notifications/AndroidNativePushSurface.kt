/*
 * Posts and removes notifications for NativePushMarker values, each keyed by the marker's tag
 * under one shared id on one high-importance channel. canPost combines the app-level notification
 * switch, the runtime permission on API 33 and later, and the channel's current importance, and
 * postMessage refuses to post without it. The notification shows only the app label and a fixed
 * text, with a matching public version for the lock screen. It expires at the marker's retainUntil
 * and carries open and dismiss PendingIntents derived from the marker's ticket. cancel removes
 * both the notification and those intents.
 */
package net.dalritec.android.feature.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import net.dalritec.android.R

class AndroidNativePushSurface(private val context: Context) : NativePushSurface {
    private val manager =
        checkNotNull(context.getSystemService(NotificationManager::class.java))

    /**
     * Below API 33 there is no POST_NOTIFICATIONS runtime permission, so only the app-level switch
     * is checked there.
     */
    fun permissionGranted(): Boolean =
        manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED)

    /**
     * The channel is registered on every call, then read back, so the result reflects the stored
     * importance, e.g. IMPORTANCE_NONE after the user turns the channel off.
     */
    fun channelEnabled(): Boolean {
        val channel = NotificationChannel(
            Channel,
            context.getString(R.string.native_push_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
        return manager.getNotificationChannel(Channel)
            ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
    }

    override fun canPost(): Boolean = permissionGranted() && channelEnabled()

    /**
     * Matches both tag and the fixed id. A failure to list active notifications counts as not
     * posted.
     */
    override fun isPosted(marker: NativePushMarker): Boolean = runCatching {
        manager.activeNotifications.any {
            it.tag == marker.tag && it.id == NotificationId
        }
    }.getOrDefault(false)

    /**
     * The open and dismiss intents share the ticket and differ only in target. FLAG_UPDATE_CURRENT
     * refreshes an existing matching intent instead of creating a duplicate.
     */
    override fun post(marker: NativePushMarker): Boolean = postMessage(
        tag = marker.tag,
        retainUntil = marker.retainUntil,
        open = pendingIntent(
            marker.ticket,
            true,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
        dismiss = pendingIntent(
            marker.ticket,
            false,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
    )

    fun postMessage(
        tag: String,
        retainUntil: Long,
        open: PendingIntent?,
        dismiss: PendingIntent?,
    ): Boolean {
        // The gate is repeated here so direct callers of postMessage are held to the same checks
        // as post.
        if (!canPost()) return false
        val label = context.applicationInfo.loadLabel(context.packageManager)
        val body = context.getString(R.string.native_push_open_app)
        val placeholder = NotificationCompat.Builder(context, Channel)
            .setSmallIcon(R.drawable.ic_native_push)
            .setContentTitle(label)
            .setContentText(body)
            .build()
        // The timeout is the time left until retainUntil, floored at 1 ms: 5000 ms ahead gives
        // 5000, and a past time gives 1, so the notification expires almost at once. Reposting the
        // same tag updates it without alerting again.
        val visible = NotificationCompat.Builder(context, Channel)
            .setSmallIcon(R.drawable.ic_native_push)
            .setContentTitle(label)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(placeholder)
            .setTimeoutAfter((retainUntil - System.currentTimeMillis()).coerceAtLeast(1))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setDeleteIntent(dismiss)
            .build()
        // Any exception from notify is reported as false.
        return runCatching {
            manager.notify(tag, NotificationId, visible)
            true
        }.getOrDefault(false)
    }

    fun cancelMessage(tag: String) {
        manager.cancel(tag, NotificationId)
    }

    /**
     * FLAG_NO_CREATE yields null when no matching PendingIntent exists, so only existing intents
     * are cancelled and none are created.
     */
    override fun cancel(marker: NativePushMarker) {
        cancelMessage(marker.tag)
        pendingIntent(
            marker.ticket,
            true,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.cancel()
        pendingIntent(
            marker.ticket,
            false,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.cancel()
    }

    // The dismiss intent is delivered to the dismiss receiver; the open intent uses the default target.
    private fun pendingIntent(ticket: String, open: Boolean, flags: Int): PendingIntent? =
        nativePushPendingIntent(
            context,
            ticket,
            flags,
            if (open) null else NativePushDismissReceiver::class.java,
        )

    private companion object {
        const val Channel = "incoming-messages-v1"
        // All notifications share this id, so the tag alone distinguishes them for notify, cancel
        // and isPosted.
        const val NotificationId = 1
    }
}
