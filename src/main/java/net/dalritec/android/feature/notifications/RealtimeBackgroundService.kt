package net.dalritec.android.feature.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.dalritec.android.R

internal const val StartAction = "net.dalritec.android.background.START"
internal const val IndicatorChannel = "pushlab-connection-v1"
private const val IndicatorNotificationId = 2

/**
 * The foreground service that keeps the background realtime run alive. RealtimeBackgroundDelivery
 * owns the connection: this service attaches to it, shows its status and stops when told to.
 */
class RealtimeBackgroundService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var attachment: Job? = null

    private val delivery: RealtimeBackgroundDelivery?
        get() = (application as? NativePushApplication)?.backgroundDelivery

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val current = delivery
        // A service started with startForegroundService must enter the foreground promptly, even
        // when the run is refused right after.
        if (current == null || runCatching { showIndicator(R.string.realtime_background_connecting) }.isFailure) {
            // The inbox is kept, so a later restore can still resume delivery.
            current?.disconnect(preserveInbox = true)
            stopConnection()
            return START_NOT_STICKY
        }
        // Anything but the delivery's own start request means the system restarted the service.
        val restoring = intent?.action != StartAction
        attachment?.cancel()
        attachment = null
        when (current.attach(this, restoring)) {
            RealtimeServiceAttachment.Attached -> Unit
            RealtimeServiceAttachment.Rejected -> stopConnection()
            RealtimeServiceAttachment.WaitingForLogin -> attachment = scope.launch {
                val attached = retryRealtimeServiceAttachment { current.attach(this@RealtimeBackgroundService, restoring) }
                if (!attached) stopConnection()
            }
        }
        // Sticky: after the process is killed the system restarts the service with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        attachment = null
        scope.cancel()
        delivery?.detach(this)
        super.onDestroy()
    }

    /**
     * Posts or updates the indicator and keeps the service in the foreground. Throws when the
     * platform refuses, which the delivery treats as the end of the connection.
     */
    internal fun showIndicator(status: Int) {
        createIndicatorChannel(this, checkNotNull(getSystemService(NotificationManager::class.java)))
        val notification = NotificationCompat.Builder(this, IndicatorChannel)
            .setSmallIcon(R.drawable.ic_native_push)
            .setContentTitle(getString(R.string.realtime_background_indicator_title))
            .setContentText(getString(status))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        ServiceCompat.startForeground(
            this,
            IndicatorNotificationId,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
    }

    /**
     * Called once the delivery has torn the run down, or when attaching failed: removes the
     * indicator and stops the service.
     */
    internal fun stopConnection() {
        attachment?.cancel()
        attachment = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}

/**
 * Creates the indicator channel. Recreating an existing channel keeps the importance the user set,
 * so callers can read it back to see whether the indicator is silenced.
 */
internal fun createIndicatorChannel(context: Context, manager: NotificationManager) {
    val channel = NotificationChannel(
        IndicatorChannel,
        context.getString(R.string.realtime_background_indicator_title),
        NotificationManager.IMPORTANCE_LOW,
    ).apply {
        setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
}
