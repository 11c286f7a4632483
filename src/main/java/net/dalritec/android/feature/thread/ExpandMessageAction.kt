/*
 * Marks a message as expanded by writing its id into shared state, which replaces any id stored
 * before.
 */
package net.dalritec.android.feature.thread

import androidx.compose.runtime.MutableState

/**
 * A [kotlin.Function0] expanding [message].
 */
private class ExpandMessageAction(
    private val message: ThreadMessage,
    private val expandedMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedMessageId.value = message.id
    }
}
