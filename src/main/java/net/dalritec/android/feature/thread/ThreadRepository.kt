/*
 * Loads, caches and changes the messages of one chat thread for the signed-in account, through a
 * ThreadGateway for network calls and an optional ThreadStateCache for snapshots. Most paths
 * capture an AccountCacheScope first and call requireCurrent on it before and after each gateway,
 * cache or profile step, so a scope that stops being current midway makes the operation throw
 * instead of returning data for another account. Read paths build ThreadState or
 * ThreadNotificationContext values by mapping gateway messages with receipt participants and a
 * per-call memoized profile lookup, then sorting by sequence. Write actions run inside action,
 * which turns any thrown error into ThreadActionResult.Failed.
 */
package net.dalritec.android.feature.thread

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.captureAccountCacheScope
import net.dalritec.android.core.model.ChatAttachmentDto
import net.dalritec.android.core.model.MessageContextResponse
import net.dalritec.android.core.model.SecretMessageRequest
import net.dalritec.android.core.model.SendChatMessageRequest
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.feature.conversations.ConversationError
import net.dalritec.android.feature.conversations.requireIdentifier
import net.dalritec.android.feature.notifications.messageIdComparisonKey
import net.dalritec.android.feature.profile.PublicUserProfile

/**
 * The optional collaborators default to null; without threadStateCache, cached reads return null
 * and snapshot writes do nothing.
 */
class ThreadRepository(
  private val gateway: ThreadGateway,
  private val currentUserId: () -> String,
  private val publicProfileLookup: (String) -> PublicUserProfile? = { null },
  private val threadStateCache: ThreadStateCache? = null,
  private val accessTokenProvider: (() -> String?)? = null,
  private val sessionGeneration: (() -> Long?)? = null,
  private val readSessionState: (() -> SessionState)? = null,
) {
  // Builds a scope from the current user id and the optional token, session generation and session
  // state providers, so later checks compare against this moment.
  internal fun captureScope(): AccountCacheScope =
    captureAccountCacheScope(currentUserId, accessTokenProvider, sessionGeneration, readSessionState)

  fun loadCachedThread(
    chatId: String,
    kind: ThreadConversationKind,
  ): ThreadState? =
    runCatching {
      val scope = captureScope()
      loadCachedThread(chatId, kind, scope)
    }.getOrNull()

  internal fun loadCachedThread(
    chatId: String,
    kind: ThreadConversationKind,
    scope: AccountCacheScope,
  ): ThreadState? {
    scope.requireCurrent()
    // The cache is keyed by chat id, kind and the scope's owner id, so one account never reads
    // another account's snapshot from this path.
    val cached = threadStateCache?.read(chatId, kind, scope.ownerId)
    scope.requireCurrent()
    return cached
  }

  fun loadThread(
    chatId: String,
    kind: ThreadConversationKind,
    limit: Int = DefaultThreadMessageLimit,
    beforeSequence: Long? = null,
    persistSnapshot: Boolean = true,
  ): ThreadState {
    val scope = captureScope()
    return loadThread(chatId, kind, scope, limit, beforeSequence, persistSnapshot)
  }

  internal fun loadThread(
    chatId: String,
    kind: ThreadConversationKind,
    scope: AccountCacheScope,
    limit: Int = DefaultThreadMessageLimit,
    beforeSequence: Long? = null,
    persistSnapshot: Boolean = true,
  ): ThreadState {
    val normalizedChatId = requireIdentifier(chatId, "chat_id")
    scope.requireCurrent()
    val ownerId = scope.ownerId
    // Passing beforeSequence asks for an older page; null asks for the newest messages, up to
    // limit.
    val response = gateway.listMessages(normalizedChatId, limit, beforeSequence)
    scope.requireCurrent()
    // Receipts are fetched before mapping because each message is built with them, for example to
    // derive its delivery or read state.
    val receiptParticipants = loadReceiptParticipants(normalizedChatId, scope)
    val profileLookup = cachedPublicProfileLookup(scope)

    val thread = ThreadState(
      chatId = normalizedChatId,
      kind = kind,
      messages =
        response.messages
          .map {
            it.toThreadMessage(ownerId, kind, receiptParticipants, profileLookup)
          }.sortedBy { it.sequence },
      receipts = receiptParticipants,
    )
    scope.requireCurrent()
    // Only the newest page is cached: a call with beforeSequence = 120 returns older messages but
    // never overwrites the snapshot of the latest ones.
    if (beforeSequence == null && persistSnapshot) {
      writeCachedThread(thread, scope)
    }
    return thread
  }

  internal fun writeCachedThread(
    thread: ThreadState,
    scope: AccountCacheScope,
  ) {
    scope.requireCurrent()
    threadStateCache?.write(thread, scope)
    scope.requireCurrent()
  }

  internal fun resolveNotificationContext(
    response: MessageContextResponse,
    chatId: String,
    kind: ThreadConversationKind,
    messageId: String,
    sequence: Long,
    scope: AccountCacheScope,
    loadPublicProfile: (String) -> PublicUserProfile?,
  ): ThreadNotificationContext? {
    scope.requireCurrent()
    // The response must match both the requested chat and the requested sequence; a response for
    // sequence 41 when 42 was asked for gives null rather than a wrong context.
    if (response.chatId != chatId || response.aroundSequence != sequence) return null
    // Messages from other chats in the response are dropped before the target search and before
    // mapping.
    val visibleMessages = response.messages.filter { it.chatId == chatId }
    // Ids are compared through messageIdComparisonKey, not raw string equality, and the target
    // must also have the asked sequence and no deletion time.
    val targetKey = messageIdComparisonKey(messageId)
    val target =
      visibleMessages.firstOrNull { message ->
        messageIdComparisonKey(message.messageId) == targetKey &&
          message.sequence == sequence &&
          message.deletedAt.isNullOrBlank()
      } ?: return null
    val receiptParticipants = loadReceiptParticipants(chatId, scope)
    val profileLookup = cachedPublicProfileLookup(scope, loadPublicProfile)
    return ThreadNotificationContext(
      messageId = target.messageId,
      aroundSequence = sequence,
      messages =
        visibleMessages
          .map {
            it.toThreadMessage(scope.ownerId, kind, receiptParticipants, profileLookup)
          }.sortedBy { it.sequence },
      receipts = receiptParticipants,
    ).also { scope.requireCurrent() }
  }

  private fun loadReceiptParticipants(
    chatId: String,
    scope: AccountCacheScope,
  ): List<ThreadReceiptParticipant> {
    scope.requireCurrent()
    val summary =
      runCatching { gateway.receiptSummary(chatId) { scope.requireAccessToken(it) } }.getOrNull()
    scope.requireCurrent()
    // A summary for another chat or computed for a different actor than the scope owner is
    // ignored, giving an empty list.
    if (summary == null || summary.chatId != chatId || summary.actorUserId != scope.ownerId) {
      return emptyList()
    }
    return summary.participants.map { participant ->
      ThreadReceiptParticipant(
        userId = participant.userId.trim(),
        deliveredSeq = participant.deliveredSeq.coerceAtLeast(0),
        readSeq = participant.readSeq.coerceAtLeast(0),
      )
    }
  }

  internal fun sendText(
    chatId: String,
    kind: ThreadConversationKind,
    body: String,
    idempotencyKey: String,
    replyToMessageId: String? = null,
    forwardFrom: ThreadForwardReference? = null,
    attachments: List<ChatAttachmentDto> = emptyList(),
    requestScope: AccountCacheScope? = null,
  ): ThreadActionResult {
    // Secret chats are rejected before any work, so this validation failure is returned directly
    // instead of coming from action.
    if (kind == ThreadConversationKind.Secret) return ThreadActionResult.Failed(ConversationError.Validation)
    return action {
      val scope = requestScope ?: captureScope()
      scope.requireCurrent()
      val normalizedChatId = requireIdentifier(chatId, "chat_id")
      val normalizedBody = body.trim()
      // A blank reply id such as "  " becomes null and is omitted; a non-blank one must still pass
      // identifier validation.
      val normalizedReplyToMessageId = replyToMessageId?.trim()?.takeIf(String::isNotEmpty)?.let {
        requireIdentifier(it, "reply_to_message_id")
      }
      val normalizedForwardFrom = forwardFrom?.normalize()
      val normalizedAttachments = attachments.map { it.normalize() }
      // At least one of body, attachment or forward is needed: a body of "   " with nothing else
      // fails this require, and action returns it as Failed.
      require(normalizedBody.isNotEmpty() || normalizedForwardFrom != null || normalizedAttachments.isNotEmpty()) {
        "message body, attachment, or forward reference is required"
      }
      val request = SendChatMessageRequest(
        body = normalizedBody.takeIf { it.isNotEmpty() },
        idempotencyKey = requireIdentifier(idempotencyKey, "idempotency_key"),
        attachments = normalizedAttachments.takeIf { it.isNotEmpty() },
        replyToMessageId = normalizedReplyToMessageId,
        forwardFromChatId = normalizedForwardFrom?.chatId,
        forwardFromMessageId = normalizedForwardFrom?.messageId,
      )
      // The token callback checks the token against the scope, so the request is tied to the
      // account captured at the start.
      val message = gateway.sendMessage(normalizedChatId, request) { scope.requireAccessToken(it) }
      scope.requireCurrent()
      ThreadActionResult.Sent(
        message
          .toThreadMessage(
            scope.ownerId,
            kind,
            emptyList(),
            cachedPublicProfileLookup(scope),
          ),
      )
    }
  }

  // Unlike the scoped actions, this builds the result with the trimmed current user id and a
  // profile lookup that performs no scope checks.
  fun sendSecretEnvelope(
    chatId: String,
    envelope: ThreadSecretEnvelope,
  ): ThreadActionResult =
    action {
      val normalizedChatId = requireIdentifier(chatId, "chat_id")
      val request =
        SecretMessageRequest(
          ciphertext = requireNonBlank(envelope.ciphertext, "ciphertext"),
          idempotencyKey = requireIdentifier(envelope.idempotencyKey, "idempotency_key"),
          ratchetSessionId = requireIdentifier(envelope.ratchetSessionId, "ratchet_session_id"),
          ratchetCounter =
            envelope.ratchetCounter.also {
              // Both ratchet counters accept zero, so a first message with counter 0 and chain
              // length 0 is valid.
              require(it >= 0) { "ratchet_counter must be non-negative" }
            },
          previousChainLength =
            envelope.previousChainLength.also {
              require(it >= 0) { "previous_chain_length must be non-negative" }
            },
        )
      ThreadActionResult.Sent(
        gateway.sendSecretMessage(normalizedChatId, request)
          .toThreadMessage(
            currentUserId().trim(),
            ThreadConversationKind.Secret,
            emptyList(),
            cachedPublicProfileLookup(),
          ),
      )
    }

  internal fun editMessage(
    chatId: String,
    messageId: String,
    body: String,
    requestScope: AccountCacheScope? = null,
  ): ThreadActionResult =
    action {
      val scope = requestScope ?: captureScope()
      scope.requireCurrent()
      val message =
        gateway.editMessage(
          requireIdentifier(chatId, "chat_id"),
          requireIdentifier(messageId, "message_id"),
          requireNonBlank(body, "body"),
        ) { scope.requireAccessToken(it) }
      scope.requireCurrent()
      ThreadActionResult.Updated(
        message
          .toThreadMessage(
            scope.ownerId,
            ThreadConversationKind.Direct,
            emptyList(),
            cachedPublicProfileLookup(scope),
          ),
      )
    }

  fun deleteMessage(
    chatId: String,
    messageId: String,
  ): ThreadActionResult =
    action {
      // Deletion returns the gateway's resulting message, mapped with the current user id and no
      // scope checks.
      ThreadActionResult.Deleted(
        gateway.deleteMessage(
          requireIdentifier(chatId, "chat_id"),
          requireIdentifier(messageId, "message_id"),
        ).toThreadMessage(
          currentUserId().trim(),
          ThreadConversationKind.Direct,
          emptyList(),
          cachedPublicProfileLookup(),
        ),
      )
    }

  internal fun markDelivered(
    chatId: String,
    sequence: Long,
    requestScope: AccountCacheScope? = null,
  ): ThreadActionResult =
    action {
      val scope = requestScope ?: captureScope()
      scope.requireCurrent()
      val receipt =
        gateway.markDelivered(
          requireIdentifier(chatId, "chat_id"),
          requirePositiveSequence(sequence),
        ) { scope.requireAccessToken(it) }
      scope.requireCurrent()
      // The gateway receipt is passed through unchanged inside Marked.
      ThreadActionResult.Marked(receipt)
    }

  internal fun markRead(
    chatId: String,
    sequence: Long,
    requestScope: AccountCacheScope? = null,
  ): ThreadActionResult =
    action {
      val scope = requestScope ?: captureScope()
      scope.requireCurrent()
      val receipt =
        gateway.markRead(
          requireIdentifier(chatId, "chat_id"),
          requirePositiveSequence(sequence),
        ) { scope.requireAccessToken(it) }
      scope.requireCurrent()
      ThreadActionResult.Marked(receipt)
    }

  // Catches Throwable, not just Exception, so scope failures, validation errors and gateway errors
  // all come back as Failed through mapThreadError.
  private fun action(block: () -> ThreadActionResult): ThreadActionResult =
    try {
      block()
    } catch (error: Throwable) {
      ThreadActionResult.Failed(mapThreadError(error))
    }

  // Memoizes profile lookups per user id; profiles whose id doesn't match the requested one are dropped.
  private fun cachedPublicProfileLookup(
    scope: AccountCacheScope? = null,
    loadPublicProfile: (String) -> PublicUserProfile? = publicProfileLookup,
  ): (String) -> PublicUserProfile? {
    // The memo lives only as long as the returned lambda, so each load or action gets a fresh one
    // and repeated senders are looked up once per call.
    val resolved = linkedMapOf<String, PublicUserProfile?>()
    return { userId ->
      val normalizedUserId = userId.trim()
      // Blank ids such as "  " give null without calling the loader.
      if (normalizedUserId.isEmpty()) {
        null
      } else {
        if (normalizedUserId !in resolved) {
          scope?.requireCurrent()
          resolved[normalizedUserId] =
            loadPublicProfile(normalizedUserId)?.takeIf { it.userId == normalizedUserId }
          scope?.requireCurrent()
        }
        resolved[normalizedUserId]
      }
    }
  }

  private fun ThreadForwardReference.normalize(): ThreadForwardReference =
    ThreadForwardReference(
      chatId = requireIdentifier(chatId, "forward_from_chat_id"),
      messageId = requireIdentifier(messageId, "forward_from_message_id"),
    )

  private fun ChatAttachmentDto.normalize(): ChatAttachmentDto {
    val normalizedMediaId = requireIdentifier(mediaId, "media_id")
    // Attachment kinds are trimmed and lowercased, so " Image " is sent as "image".
    val normalizedKind = kind.trim().lowercase()
    require(normalizedKind.isNotEmpty()) { "attachment kind must not be empty" }
    return ChatAttachmentDto(mediaId = normalizedMediaId, kind = normalizedKind)
  }

  private fun requirePositiveSequence(sequence: Long): Long {
    require(sequence > 0) { "sequence must be positive" }
    return sequence
  }

  private fun requireIdentifier(
    value: String,
    fieldName: String,
  ): String = value.requireIdentifier(fieldName)

  private fun requireNonBlank(
    value: String,
    fieldName: String,
  ): String = value.trim().also { require(it.isNotEmpty()) { "$fieldName must not be empty" } }
}
