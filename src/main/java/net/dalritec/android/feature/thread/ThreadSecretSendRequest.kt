/*
 * Pairs a chat id with the secret message payload to send.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.SecretMessageRequest

data class ThreadSecretSendRequest(val chatId: String, val payload: SecretMessageRequest)
