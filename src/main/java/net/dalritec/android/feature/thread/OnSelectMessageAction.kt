package net.dalritec.android.feature.thread

/**
 * A [kotlin.Function0] notifying that [message] has been selected.
 */
private class OnSelectMessageAction(
    private val onSelectMessage: (ThreadMessage) -> Unit,
    private val message: ThreadMessage,
) : () -> Unit {
    override fun invoke() {
        // Binds this row's message to the shared callback at construction.
        onSelectMessage(message)
    }
}
