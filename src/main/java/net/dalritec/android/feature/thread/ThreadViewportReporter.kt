package net.dalritec.android.feature.thread

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] dispatching [ThreadViewport] updates through a [State] holding the current callback.
 */
internal class ThreadViewportReporter(
    private val reportVisibleMessagesDelegate: State<(ThreadViewport) -> Unit>,
) : FlowCollector<ThreadViewport> {
    override suspend fun emit(value: ThreadViewport) {
        // Read on every emit, so the latest callback is used without restarting the collection.
        val reportVisibleMessages by reportVisibleMessagesDelegate
        reportVisibleMessages(value)
    }
}
