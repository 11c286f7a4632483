/*
 * Contract to post, query and cancel markers, plus a canPost check.
 */
package net.dalritec.android.feature.notifications

interface NativePushSurface {
    fun post(marker: NativePushMarker): Boolean
    fun isPosted(marker: NativePushMarker): Boolean
    fun cancel(marker: NativePushMarker)
    fun canPost(): Boolean
}
