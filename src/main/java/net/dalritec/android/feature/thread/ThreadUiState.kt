/*
 * Holds one immutable snapshot of a conversation thread screen. It covers header text, load and
 * send flags, the message and receipt lists, composer drafts, per-attachment metadata, preview and
 * binary loading progress, and the unread range to open at. As a data class, it changes by copying
 * with altered fields, and equality compares every field.
 */
package net.dalritec.android.feature.thread

import kotlin.ranges.LongRange
import net.dalritec.android.core.model.MessageAttachmentMetadata
import net.dalritec.android.feature.media.ComposerAttachmentState
import net.dalritec.android.feature.media.MessageAttachmentBinary
import net.dalritec.android.feature.media.MessageAttachmentPreview

/**
 * Every field has a default, so ThreadUiState() is an empty direct thread marked active, with
 * nothing loading, no error, openingUnread null and openingId zero.
 */
data class ThreadUiState(
  val chatId: String = "",
  val kind: ThreadConversationKind = ThreadConversationKind.Direct,
  val title: String = "",
  val subtitle: String = "",
  val loading: Boolean = false,
  val loadingOlder: Boolean = false,
  val hasOlderMessages: Boolean = false,
  val sending: Boolean = false,
  val errorMessage: String? = null,
  val messages: List<ThreadMessage> = emptyList(),
  val receipts: List<ThreadReceiptParticipant> = emptyList(),
  val composerText: String = "",
  val selectedMessageId: String? = null,
  val replyDraft: ThreadReferencePreview? = null,
  val forwardDraft: ThreadReferencePreview? = null,
  val editingMessageId: String? = null,
  val lifecycleState: String = "active",
  val composerAttachments: List<ComposerAttachmentState> = emptyList(),
  val attachmentMetadata: Map<String, MessageAttachmentMetadata> = emptyMap(),
  val attachmentPreviews: Map<String, MessageAttachmentPreview> = emptyMap(),
  val loadingAttachmentPreviewIds: Set<String> = emptySet(),
  val attachmentPreviewErrors: Map<String, String> = emptyMap(),
  val attachmentBinaries: Map<String, MessageAttachmentBinary> = emptyMap(),
  val loadingAttachmentIds: Set<String> = emptySet(),
  val attachmentErrors: Map<String, String> = emptyMap(),
  val notificationFocusMessageId: String? = null,
  val openingUnread: LongRange? = null,
  val openingId: Long = 0L,
)
