/*
 * Mutable holder of two Long positions, a flag and an optional Job.
 */
package net.dalritec.android.feature.thread

import kotlinx.coroutines.Job

internal class NotificationReadProgress {
    var observedThrough: Long = 0L
    var anchorSeen = false
    var acknowledgedThrough: Long = 0L
    var job: Job? = null
}
