/*
 * Turns a gateway base URL into the realtime websocket endpoint and parses incoming JSON frames
 * into ThreadRealtimeEvent values. normalizeRealtimeEvent decodes with gatewayJson, requires a
 * non-blank type and chat id, then hands the DTO to one of three private builders chosen by type.
 * Each builder returns null when a field it needs is missing or blank, so malformed or unknown
 * frames come back as null instead of throwing. Message timestamps pass through a filter that
 * drops blank values and the zero-time constant.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.RealtimeEventDto
import net.dalritec.android.core.network.gatewayJson
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Timestamp value treated as absent, the same as a blank one.
 */
private const val ZeroTimeRfc3339 = "0001-01-01T00:00:00Z"

fun resolveRealtimeUrl(gatewayBaseUrl: String): String? {
    val normalizedInput = gatewayBaseUrl.trim().let { source ->
        when {
            source.startsWith("wss://", ignoreCase = true) -> "https://" + source.substring(6)
            source.startsWith("ws://", ignoreCase = true) -> "http://" + source.substring(5)
            else -> source
        }
    }
    val baseUrl = normalizedInput.toHttpUrlOrNull() ?: return null
    // Plain http is allowed only for loopback hosts; HttpUrl reports an IPv6 host without
    // brackets, hence "::1".
    val localHttp = !baseUrl.isHttps && (
        baseUrl.host == "localhost" ||
            baseUrl.host == "127.0.0.1" ||
            baseUrl.host == "::1"
    )
    // Any other non-https URL, or one carrying a username or password, yields null.
    if ((!baseUrl.isHttps && !localHttp) || baseUrl.username.isNotEmpty() || baseUrl.password.isNotEmpty()) return null
    return baseUrl.newBuilder()
        .encodedPath("/v1/realtime/ws")
        .query(null)
        .fragment(null)
        .build()
        .toString()
        .replaceFirst(baseUrl.scheme, if (baseUrl.isHttps) "wss" else "ws")
}

fun normalizeRealtimeEvent(text: String): ThreadRealtimeEvent? {
    val dto = try {
        gatewayJson.decodeFromString(RealtimeEventDto.serializer(), text)
    } catch (_: IllegalArgumentException) {
        return null
    }
    val eventType = dto.type.trim()
    val chatId = dto.chatId.trim()
    if (eventType.isEmpty() || chatId.isEmpty()) return null
    // Any type not listed below returns null.
    return when (eventType) {
        "message.created", "message.updated", "message.deleted" ->
            toMessageRealtimeEvent(dto, eventType, chatId)
        "receipt.updated" -> toReceiptRealtimeEvent(dto, chatId)
        "conversation.closed", "conversation.removed" ->
            toLifecycleRealtimeEvent(dto, eventType, chatId)
        else -> null
    }
}

private fun toMessageRealtimeEvent(
    dto: RealtimeEventDto,
    eventType: String,
    chatId: String,
): ThreadRealtimeEvent? {
    // A message event needs a message id, a positive sequence and a sender, or it is dropped.
    val messageId = dto.messageId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val sequence = dto.sequence?.takeIf { it > 0L } ?: return null
    val senderUserId = dto.senderUserId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val createdAt = normalizedRealtimeTimestamp(dto.createdAt).orEmpty()
    // A missing updatedAt falls back to createdAt; both stay empty if neither was sent.
    val updatedAt = normalizedRealtimeTimestamp(dto.updatedAt).orEmpty().ifEmpty { createdAt }
    val message = ChatMessageDto(
        messageId = messageId,
        chatId = chatId,
        sequence = sequence,
        senderUserId = senderUserId,
        body = dto.body.orEmpty(),
        idempotencyKey = dto.idempotencyKey.orEmpty(),
        editVersion = dto.editVersion ?: 0,
        createdAt = createdAt,
        updatedAt = updatedAt,
        editedAt = normalizedRealtimeTimestamp(dto.editedAt),
        deletedAt = normalizedRealtimeTimestamp(dto.deletedAt),
        deletedByUserId = dto.deletedByUserId?.trim()?.takeIf(String::isNotEmpty),
        rootPostId = dto.rootPostId?.trim()?.takeIf(String::isNotEmpty),
        replyTo = dto.replyTo,
        forwardedFrom = dto.forwardedFrom,
        attachments = dto.attachments?.takeIf { it.isNotEmpty() },
    ).toThreadMessage(
        actorUserId = "",
        kind = ThreadConversationKind.Direct,
        participantReceipts = emptyList(),
    )
    return ThreadRealtimeEvent(
        type = eventType,
        chatId = chatId,
        message = message,
        androidNotificationEventKey = dto.androidNotificationEventKey,
    )
}

private fun toReceiptRealtimeEvent(
    dto: RealtimeEventDto,
    chatId: String,
): ThreadRealtimeEvent? {
    val receiptUserId = dto.receiptUserId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Both sequences are required, and negatives are clamped, e.g. readSeq -3 becomes 0.
    val deliveredSeq = (dto.deliveredSeq ?: return null).coerceAtLeast(0L)
    val readSeq = (dto.readSeq ?: return null).coerceAtLeast(0L)
    return ThreadRealtimeEvent(
        type = "receipt.updated",
        chatId = chatId,
        receiptUserId = receiptUserId,
        deliveredSeq = deliveredSeq,
        readSeq = readSeq,
        updatedAt = dto.updatedAt
            ?.trim()
            ?.takeIf(String::isNotEmpty),
    )
}

private fun toLifecycleRealtimeEvent(
    dto: RealtimeEventDto,
    eventType: String,
    chatId: String,
): ThreadRealtimeEvent? {
    // Lifecycle events are accepted only for group or channel conversations.
    val conversationType = dto.conversationType
        ?.trim()
        ?.takeIf { it == "group" || it == "channel" }
        ?: return null
    // The state must match the event: "conversation.closed" requires "closed",
    // "conversation.removed" requires "removed".
    val expectedState = if (eventType == "conversation.closed") "closed" else "removed"
    val lifecycleState = dto.lifecycleState
        ?.trim()
        ?.takeIf { it == expectedState }
        ?: return null
    val actorUserId = dto.actorUserId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val occurredAt = dto.occurredAt?.trim()?.takeIf(String::isNotEmpty) ?: return null
    return ThreadRealtimeEvent(
        type = eventType,
        chatId = chatId,
        conversationType = conversationType,
        lifecycleState = lifecycleState,
        actorUserId = actorUserId,
        occurredAt = occurredAt,
    )
}

/**
 * Returns null for null, blank or zero-time input; otherwise the trimmed value.
 */
private fun normalizedRealtimeTimestamp(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() && it != ZeroTimeRfc3339 }
