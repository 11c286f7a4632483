package net.dalritec.android.feature.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.dalritec.android.core.network.gatewayJson

/**
 * Keeps the background inbox snapshot, so tickets of posted notifications survive a restart.
 */
internal class RealtimeNotificationStorage(
    context: Context,
) {
    private val storage: SharedPreferences =
        context.getSharedPreferences("dalritec_pushlab_inbox", Context.MODE_PRIVATE)

    /**
     * Any read or decode failure yields null instead of throwing.
     */
    fun read(): RealtimeNotificationInbox.Snapshot? = runCatching {
        storage.getString(SnapshotKey, null)?.let { stored ->
            gatewayJson.decodeFromString<RealtimeNotificationInbox.Snapshot>(stored)
        }
    }.getOrNull()

    /**
     * Null erases the stored snapshot. commit() writes synchronously, so true means the change was
     * saved; any exception becomes false.
     */
    fun write(snapshot: RealtimeNotificationInbox.Snapshot?): Boolean = runCatching {
        val editor = storage.edit()
        if (snapshot == null) {
            editor.remove(SnapshotKey)
        } else {
            editor.putString(SnapshotKey, gatewayJson.encodeToString(snapshot))
        }
        editor.commit()
    }.getOrDefault(false)

    private companion object {
        const val SnapshotKey = "inbox-v1"
    }
}
