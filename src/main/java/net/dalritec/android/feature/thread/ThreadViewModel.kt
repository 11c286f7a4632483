package net.dalritec.android.feature.thread

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.model.ChatAttachmentDto
import net.dalritec.android.feature.media.ComposerAttachmentStatus
import net.dalritec.android.feature.media.MediaRepository
import net.dalritec.android.feature.media.MediaUploadInput

/**
 * State of the open thread. One thread is open at a time; every open gets a new openingId, and
 * results of work started for an older opening are dropped. The composer draft is kept per chat
 * (draftKey), so switching threads keeps what was typed in each.
 */
class ThreadViewModel internal constructor(
    internal val repository: ThreadRepository,
    private val currentActorUserId: () -> String,
    private val mediaRepository: MediaRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ThreadUiState())

    /** Current thread UI state. */
    val uiState: StateFlow<ThreadUiState> = _uiState.asStateFlow()

    private var openingCounter = 0L
    private var loadJob: Job? = null
    private var olderJob: Job? = null
    private var readProgress = NotificationReadProgress()
    private val drafts = mutableMapOf<String, VersionedComposerDraft>()
    private var draftRevision = 0L
    // Picked inputs stay here until sent or removed, so a failed upload can be retried.
    private val attachmentInputs = mutableMapOf<String, MediaUploadInput>()
    // Attachment ids whose details were requested for the open thread, so each loads once.
    private val requestedAttachmentMetadata = mutableSetOf<String>()

    init {
        // Only a new opening or a change to the messages can bring attachments without details.
        viewModelScope.launch { uiState.distinctUntilChangedBy { it.openingId to it.messages }.collect(::loadAttachmentMetadata) }
    }

    /**
     * Shows the chat's cached snapshot first (unless a notification context is given, whose
     * messages are shown instead), then loads the newest messages and the receipt summary.
     */
    fun open(
        chatId: String,
        kind: ThreadConversationKind,
        title: String,
        subtitle: String,
        notificationContext: ThreadNotificationContext? = null,
        openingUnread: LongRange? = null,
    ) {
        cancelWork()
        val openingId = ++openingCounter
        val draft = draftKey(chatId, kind)?.let { drafts[it]?.content } ?: ThreadComposerDraft()
        val opened = ThreadUiState(
            chatId = chatId,
            kind = kind,
            title = title,
            subtitle = subtitle,
            loading = true,
            messages = notificationContext?.messages.orEmpty(),
            receipts = notificationContext?.receipts.orEmpty(),
            notificationFocusMessageId = notificationContext?.messageId,
            openingUnread = openingUnread,
            openingId = openingId,
        ).withDraft(draft)
        _uiState.value = opened
        val scope = captureScope() ?: return updateOpening(openingId) { it.copy(loading = false) }
        loadJob = viewModelScope.launch {
            if (notificationContext == null) {
                val cached = withContext(ioDispatcher) { ThreadViewModelOpenCached(this@ThreadViewModel, chatId, kind, scope)() }
                if (cached != null) updateOpening(openingId) { it.withThread(cached) }
            }
            loadLatest(opened, scope)
        }
    }

    /** Reloads the newest messages of the open thread; older pages already loaded are kept. */
    fun refresh() {
        val current = _uiState.value
        if (current.chatId.isBlank()) return
        val scope = captureScope() ?: return
        loadJob?.cancel()
        updateOpening(current.openingId) { it.copy(loading = true, errorMessage = null) }
        loadJob = viewModelScope.launch { loadLatest(current, scope) }
    }

    /** Loads the page before the oldest loaded message (before_sequence). */
    fun loadOlder() {
        val current = _uiState.value
        if (current.loadingOlder || !current.hasOlderMessages) return
        val beforeSequence = current.messages.firstOrNull()?.sequence ?: return
        val scope = captureScope() ?: return
        updateOpening(current.openingId) { it.copy(loadingOlder = true, errorMessage = null) }
        olderJob = viewModelScope.launch {
            val loaded = withContext(ioDispatcher) {
                ThreadViewModelLoadOlderLoaded(this@ThreadViewModel, current, scope, beforeSequence)()
            }
            updateOpening(current.openingId) { state ->
                loaded.fold(
                    onSuccess = { thread ->
                        val merged = mergeThreadMessages(state.messages, thread.messages)
                        state.copy(
                            loadingOlder = false,
                            messages = merged.withReceiptStatus(state.receipts),
                            hasOlderMessages = thread.messages.isNotEmpty() && merged.first().sequence > 1L,
                        )
                    },
                    onFailure = { state.copy(loadingOlder = false, errorMessage = mapThreadError(it).toThreadErrorMessage()) },
                )
            }
        }
    }

    fun updateComposerText(text: String) = changeDraft { it.copy(composerText = text) }

    /**
     * Sends the composer content, or saves the edit when one is active. On success the sent parts
     * of the draft are cleared; on failure the draft stays and the error is shown.
     */
    fun send() {
        val state = _uiState.value
        if (state.sending || state.chatId.isBlank()) return
        val scope = captureScope() ?: return
        val key = state.draftKey()
        val readyAttachments = state.composerAttachments
            .filter { it.sendable }
            .map { it.localId to ChatAttachmentDto(it.mediaId.orEmpty(), it.kind) }
        updateOpening(state.openingId) { it.copy(sending = true, errorMessage = null) }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                ThreadViewModelSendResult(scope, state, this@ThreadViewModel, readyAttachments)()
            }
            if (result is ThreadActionResult.Sent || result is ThreadActionResult.Updated) {
                // An edit sends no attachments, so they stay in the draft.
                val sentIds = if (result is ThreadActionResult.Sent) readyAttachments.map { it.first }.toSet() else emptySet()
                sentIds.forEach(attachmentInputs::remove)
                // Applied to the latest draft, so an upload that finished meanwhile is kept.
                changeDraft(key) { draft ->
                    draft.copy(
                        composerText = "",
                        replyDraft = null,
                        forwardDraft = null,
                        editingMessageId = null,
                        composerAttachments = draft.composerAttachments.filterNot { it.localId in sentIds },
                    )
                }
            }
            updateOpening(state.openingId) { current ->
                when (result) {
                    is ThreadActionResult.Sent -> current.withMessage(result.message).copy(sending = false)
                    is ThreadActionResult.Updated -> current.withMessage(result.message).copy(sending = false)
                    is ThreadActionResult.Failed -> current.copy(sending = false, errorMessage = result.error.toThreadErrorMessage())
                    else -> current.copy(sending = false)
                }
            }
        }
    }

    fun startReply(message: ThreadMessage) {
        changeDraft { it.copy(replyDraft = message.toReferencePreview(), forwardDraft = null, editingMessageId = null) }
        clearSelection()
    }

    fun startForward(message: ThreadMessage) {
        changeDraft { it.copy(forwardDraft = message.toReferencePreview(), replyDraft = null, editingMessageId = null) }
        clearSelection()
    }

    /** Puts the message body into the composer; the next send saves it as an edit. */
    fun startEdit(message: ThreadMessage) {
        changeDraft {
            it.copy(composerText = message.body, editingMessageId = message.id, replyDraft = null, forwardDraft = null)
        }
        clearSelection()
    }

    /** Drops the reply, forward or edit; an edit also takes its text out of the composer. */
    fun cancelDraft() = changeDraft {
        it.copy(
            composerText = if (it.editingMessageId != null) "" else it.composerText,
            replyDraft = null,
            forwardDraft = null,
            editingMessageId = null,
        )
    }

    fun delete(message: ThreadMessage) {
        val state = _uiState.value
        val scope = captureScope() ?: return
        updateOpening(state.openingId) { it.copy(selectedMessageId = null, errorMessage = null) }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) { ThreadViewModelDeleteResult(scope, this@ThreadViewModel, state, message)() }
            updateOpening(state.openingId) { current ->
                when (result) {
                    is ThreadActionResult.Deleted -> current.withMessage(result.message)
                    is ThreadActionResult.Failed -> current.copy(errorMessage = result.error.toThreadErrorMessage())
                    else -> current
                }
            }
        }
    }

    fun selectMessage(message: ThreadMessage) = updateOpening(_uiState.value.openingId) { it.copy(selectedMessageId = message.id) }

    fun clearSelection() = updateOpening(_uiState.value.openingId) { it.copy(selectedMessageId = null) }

    /** Adds a picked or recorded file to the draft and uploads it at once. */
    fun addAttachment(input: MediaUploadInput) {
        val key = _uiState.value.draftKey() ?: return
        val localId = UUID.randomUUID().toString()
        attachmentInputs[localId] = input
        changeDraft(key) {
            it.copy(composerAttachments = it.composerAttachments + input.toComposerAttachment(localId, ComposerAttachmentStatus.Uploading, null))
        }
        upload(key, localId, input)
    }

    fun removeAttachment(localId: String) {
        attachmentInputs.remove(localId)
        changeDraft { draft -> draft.copy(composerAttachments = draft.composerAttachments.filterNot { it.localId == localId }) }
    }

    fun retryAttachment(localId: String) {
        val key = _uiState.value.draftKey() ?: return
        val input = attachmentInputs[localId] ?: return
        changeDraft(key) { draft ->
            draft.copy(
                composerAttachments = draft.composerAttachments.map {
                    if (it.localId == localId) it.copy(status = ComposerAttachmentStatus.Uploading, errorMessage = null) else it
                },
            )
        }
        upload(key, localId, input)
    }

    /** A pick or recording that was refused (type, size, permission, silence) shows its reason. */
    fun rejectAttachment(error: Throwable) = updateOpening(_uiState.value.openingId) {
        it.copy(errorMessage = error.message ?: "Attachment could not be added.")
    }

    fun loadAttachmentPreview(mediaId: String) {
        val state = _uiState.value
        val id = mediaId.trim()
        if (id.isEmpty() || id in state.attachmentPreviews || id in state.loadingAttachmentPreviewIds) return
        val scope = captureScope() ?: return
        updateOpening(state.openingId) {
            it.copy(loadingAttachmentPreviewIds = it.loadingAttachmentPreviewIds + id, attachmentPreviewErrors = it.attachmentPreviewErrors - id)
        }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                ThreadViewModelLoadAttachmentPreviewResult(scope, mediaRepository, id, state.chatId)()
            }
            updateOpening(state.openingId) { current ->
                result.fold(
                    onSuccess = { current.copy(loadingAttachmentPreviewIds = current.loadingAttachmentPreviewIds - id, attachmentPreviews = current.attachmentPreviews + (id to it)) },
                    onFailure = { current.copy(loadingAttachmentPreviewIds = current.loadingAttachmentPreviewIds - id, attachmentPreviewErrors = current.attachmentPreviewErrors + (id to (it.message ?: AttachmentLoadFailed))) },
                )
            }
        }
    }

    fun loadAttachmentBinary(mediaId: String) {
        val state = _uiState.value
        val id = mediaId.trim()
        if (id.isEmpty() || id in state.attachmentBinaries || id in state.loadingAttachmentIds) return
        val scope = captureScope() ?: return
        updateOpening(state.openingId) {
            it.copy(loadingAttachmentIds = it.loadingAttachmentIds + id, attachmentErrors = it.attachmentErrors - id)
        }
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                ThreadViewModelLoadAttachmentBinaryResult(scope, mediaRepository, id, state.chatId)()
            }
            updateOpening(state.openingId) { current ->
                result.fold(
                    onSuccess = { current.copy(loadingAttachmentIds = current.loadingAttachmentIds - id, attachmentBinaries = current.attachmentBinaries + (id to it)) },
                    onFailure = { current.copy(loadingAttachmentIds = current.loadingAttachmentIds - id, attachmentErrors = current.attachmentErrors + (id to (it.message ?: AttachmentLoadFailed))) },
                )
            }
        }
    }

    /** Forgets loaded attachment bytes after the media cache was cleared; they load again on demand. */
    fun clearCachedAttachmentBinaries() = _uiState.update {
        it.copy(
            attachmentPreviews = emptyMap(),
            attachmentPreviewErrors = emptyMap(),
            attachmentBinaries = emptyMap(),
            attachmentErrors = emptyMap(),
        )
    }

    /**
     * Applies a realtime event to the open thread. Events for another chat are ignored here (the
     * conversation list reloads for them).
     */
    fun applyRealtimeEvent(event: ThreadRealtimeEvent) = _uiState.update { state ->
        if (state.chatId.isBlank() || event.chatId != state.chatId) return@update state
        when (event.type) {
            "message.created", "message.updated", "message.deleted" -> {
                val message = event.message ?: return@update state
                state.copy(messages = upsertRealtimeMessage(state.messages, state.completeRealtimeMessage(message)).withReceiptStatus(state.receipts))
            }
            "receipt.updated" -> {
                val userId = event.receiptUserId ?: return@update state
                val receipts = upsertReceipt(
                    state.receipts,
                    ThreadReceiptParticipant(userId, event.deliveredSeq ?: 0L, event.readSeq ?: 0L),
                )
                state.copy(receipts = receipts, messages = state.messages.withReceiptStatus(receipts))
            }
            "conversation.closed", "conversation.removed" -> state.copy(lifecycleState = event.lifecycleState ?: state.lifecycleState)
            else -> state
        }
    }

    /**
     * Marks the newest readable message of the open thread delivered, then read. With a
     * notification target nothing is marked before that message has been on screen. Each
     * acknowledged step calls onAcknowledged (the conversation list then reloads its counts).
     */
    fun markVisibleNotificationMessages(
        openingId: Long,
        chatId: String,
        readableMessageIds: Set<String>,
        onAcknowledged: () -> Unit = {},
    ) {
        val state = _uiState.value
        if (state.openingId != openingId || state.chatId != chatId) return
        val progress = readProgress
        val focusMessageId = state.notificationFocusMessageId
        if (focusMessageId == null || focusMessageId in readableMessageIds) progress.anchorSeen = true
        val newest = state.messages.filter { it.id in readableMessageIds }.maxOfOrNull { it.sequence } ?: return
        progress.observedThrough = maxOf(progress.observedThrough, newest)
        if (!progress.anchorSeen || progress.job?.isActive == true) return
        progress.job = viewModelScope.launch {
            while (progress.observedThrough > progress.acknowledgedThrough) {
                val sequence = progress.observedThrough
                val scope = captureScope() ?: break
                val result = withContext(ioDispatcher) {
                    ThreadViewModelMarkVisibleNotificationResult(this@ThreadViewModel, openingId, scope, chatId, sequence)()
                }
                if (result !is ThreadActionResult.Marked) break
                progress.acknowledgedThrough = sequence
                onAcknowledged()
            }
        }
    }

    /** True while [openingId] is the open thread and [scope] still belongs to the session. */
    fun isCurrentThread(openingId: Long, scope: AccountCacheScope): Boolean =
        _uiState.value.openingId == openingId && scope.isCurrent()

    /** Closes the thread and forgets all drafts (sign-out or account switch). */
    fun clear() {
        cancelWork()
        drafts.clear()
        attachmentInputs.clear()
        _uiState.value = ThreadUiState()
    }

    private fun cancelWork() {
        loadJob?.cancel()
        olderJob?.cancel()
        readProgress.job?.cancel()
        readProgress = NotificationReadProgress()
        requestedAttachmentMetadata.clear()
    }

    /** Loads the name, size and type of each attachment of the held messages that has none yet. */
    private fun loadAttachmentMetadata(state: ThreadUiState) {
        val ids = state.messages.flatMap { it.attachments }.map { it.mediaId.trim() }
            .filter { it.isNotEmpty() && it !in state.attachmentMetadata && it !in requestedAttachmentMetadata }.toSet()
        if (ids.isEmpty()) return
        val scope = captureScope() ?: return
        requestedAttachmentMetadata += ids
        ids.forEach { id ->
            viewModelScope.launch {
                val result = withContext(ioDispatcher) {
                    runCatching { scope.requireCurrent(); mediaRepository.getMessageAttachmentMetadata(id, state.chatId) }
                }
                result.onSuccess { metadata ->
                    updateOpening(state.openingId) { it.copy(attachmentMetadata = it.attachmentMetadata + (id to metadata)) }
                }
            }
        }
    }

    private suspend fun loadLatest(opened: ThreadUiState, scope: AccountCacheScope) {
        val loaded = withContext(ioDispatcher) { ThreadViewModelRefreshLoaded(this@ThreadViewModel, opened, scope)() }
        updateOpening(opened.openingId) { state ->
            loaded.fold(
                onSuccess = { state.withThread(it).copy(loading = false, errorMessage = null) },
                onFailure = { state.copy(loading = false, errorMessage = mapThreadError(it).toThreadErrorMessage()) },
            )
        }
    }

    private fun upload(key: String, localId: String, input: MediaUploadInput) {
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                runCatching { repository.captureScope() }
                    .mapCatching { uploadAttachmentResult(it, mediaRepository, input).getOrThrow() }
            }
            changeDraft(key) { it.copy(composerAttachments = updateAttachmentUploadState(it.composerAttachments, localId, result)) }
        }
    }

    private fun captureScope(): AccountCacheScope? = runCatching { repository.captureScope() }.getOrNull()

    private fun updateOpening(openingId: Long, transform: (ThreadUiState) -> ThreadUiState) =
        _uiState.update { if (it.openingId == openingId) transform(it) else it }

    /**
     * Changes the draft of [key] (the open thread's by default): shown at once when that thread is
     * open, kept for later otherwise. An empty draft is forgotten.
     */
    private fun changeDraft(
        key: String? = _uiState.value.draftKey(),
        transform: (ThreadComposerDraft) -> ThreadComposerDraft,
    ) {
        key ?: return
        val state = _uiState.value
        val base = if (state.draftKey() == key) state.composerDraft() else drafts[key]?.content ?: ThreadComposerDraft()
        val next = transform(base)
        if (next.isEmpty) drafts.remove(key) else drafts[key] = VersionedComposerDraft(next, ++draftRevision)
        _uiState.update { if (it.draftKey() == key) it.withDraft(next) else it }
    }

    /**
     * A message from the socket was mapped without the actor or the chat kind: ownership, the
     * actions that need it and the secret-chat rules are applied here.
     */
    private fun ThreadUiState.completeRealtimeMessage(message: ThreadMessage): ThreadMessage {
        val isOwn = message.senderUserId == currentActorUserId().trim()
        return message.copy(
            isOwn = isOwn,
            canForward = message.canEdit && isOwn,
            canDelete = message.canEdit && isOwn,
        ).sanitizedForKind(kind)
    }

    /**
     * A loaded page is merged into what is shown when it joins on; a page that leaves a gap after
     * the shown messages (an old snapshot) replaces them. The messages around a notification
     * target are always kept.
     */
    private fun ThreadUiState.withThread(thread: ThreadState): ThreadUiState {
        val contiguous = messages.isEmpty() || thread.messages.isEmpty() || notificationFocusMessageId != null ||
            thread.messages.first().sequence <= messages.last().sequence + 1L
        val merged = mergeThreadMessages(if (contiguous) messages else emptyList(), thread.messages)
        val nextReceipts = thread.receipts.ifEmpty { receipts }
        return copy(
            messages = merged.withReceiptStatus(nextReceipts),
            receipts = nextReceipts,
            hasOlderMessages = (merged.firstOrNull()?.sequence ?: 0L) > 1L,
        )
    }

    private fun ThreadUiState.withMessage(message: ThreadMessage): ThreadUiState =
        copy(messages = upsertMessage(messages, message).withReceiptStatus(receipts))

    private fun List<ThreadMessage>.withReceiptStatus(receipts: List<ThreadReceiptParticipant>): List<ThreadMessage> {
        val actorUserId = currentActorUserId()
        return map { message ->
            message.copy(
                receiptStatus = resolveThreadReceiptStatus(
                    ThreadReceiptMessage(message.sequence, message.senderUserId, message.lifecycle == ThreadMessageLifecycle.Deleted),
                    actorUserId,
                    receipts,
                ),
            )
        }
    }

    private fun ThreadUiState.composerDraft(): ThreadComposerDraft =
        ThreadComposerDraft(composerText, replyDraft, forwardDraft, editingMessageId, composerAttachments)

    private fun ThreadUiState.withDraft(draft: ThreadComposerDraft): ThreadUiState =
        copy(
            composerText = draft.composerText,
            replyDraft = draft.replyDraft,
            forwardDraft = draft.forwardDraft,
            editingMessageId = draft.editingMessageId,
            composerAttachments = draft.composerAttachments,
        )

    private companion object {
        const val AttachmentLoadFailed = "Attachment could not be loaded."
    }
}
