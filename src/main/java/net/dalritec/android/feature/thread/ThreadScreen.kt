/*
 * Builds the open-conversation screen from ThreadUiState and callbacks, and keeps only view-local
 * state: list position, the search box, the menu, and which message is expanded. Messages are
 * turned into timeline rows by buildThreadTimeline. An optional leading older-messages row shifts
 * every timeline row by leadingRows, and all scroll indices here add that offset. Effects scroll
 * to the newest message, follow a notification target, and stream the visible and fully readable
 * message ids to onViewportChanged, sending an empty viewport when the chat or opening ends.
 * Search actions, the message action menu and the full-message dialog run on remembered state,
 * while the composer is wired to the attachment picker and voice recorder.
 */
package net.dalritec.android.feature.thread

import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.distinctUntilChanged
import net.dalritec.android.R
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.ui.AppScaffold
import net.dalritec.android.core.ui.AvatarImage
import net.dalritec.android.feature.media.MediaUploadInput
import net.dalritec.android.feature.media.rememberAttachmentPicker
import net.dalritec.android.feature.media.rememberVoiceRecorder

/**
 * The open conversation: top bar with search and refresh, the message list (older-page row, day
 * and new-messages dividers, bubbles with their action menu) and the composer. The rows that are
 * on screen are reported through onViewportChanged, so they can be marked delivered and read.
 */
@Composable
fun ThreadScreen(
    uiState: ThreadUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadOlder: () -> Unit,
    onComposerTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onSelectMessage: (ThreadMessage) -> Unit,
    onClearSelection: () -> Unit,
    onReplyMessage: (ThreadMessage) -> Unit,
    onForwardMessage: (ThreadMessage) -> Unit,
    onEditMessage: (ThreadMessage) -> Unit,
    onDeleteMessage: (ThreadMessage) -> Unit,
    onCancelDraft: () -> Unit,
    onAddAttachment: (MediaUploadInput) -> Unit,
    onRejectAttachment: (Throwable) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRetryAttachment: (String) -> Unit,
    onLoadAttachmentPreview: (String) -> Unit,
    onLoadAttachmentBinary: (String) -> Unit,
    resolveAttachmentUrl: (mediaId: String, conversationId: String) -> String,
    onOpenAttachment: (mediaId: String, url: String) -> Unit,
    onViewportChanged: (ThreadViewport) -> Unit,
    modifier: Modifier = Modifier,
    onCopyMessage: (String) -> Unit = {},
    conversationAvatar: AvatarBinary? = null,
    banner: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    // The coroutine scope lives as long as this composition and is passed to the find action.
    val threadScope = rememberCoroutineScope()
    // A new opening starts with its own list position instead of the previous thread's.
    val messageListState = remember(uiState.openingId) { LazyListState() }
    // The search state is not keyed by openingId, unlike the list state and expanded message, so
    // an open search and its text carry over to a new opening.
    val showSearch = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val showNoMatches = remember { mutableStateOf(false) }
    // Keyed by openingId, so a new opening also closes any open full-message dialog.
    val expandedMessageId = remember(uiState.openingId) { mutableStateOf<String?>(null) }
    // The search field binds this requester, and the search-visibility effect below uses it.
    val searchFocus = remember { FocusRequester() }
    var menuExpanded by remember { mutableStateOf(false) }
    // The timeline is rebuilt only when the message list or openingUnread changes, not on every
    // recomposition.
    val timeline = remember(uiState.messages, uiState.openingUnread) {
        buildThreadTimeline(uiState.messages, uiState.openingUnread)
    }
    // The older-messages row sits before the timeline rows.
    val leadingRows = if (uiState.hasOlderMessages || uiState.loadingOlder) 1 else 0
    // The picker and recorder both send results to onAddAttachment and failures to
    // onRejectAttachment, so a picked file and a recording enter the composer the same way.
    val picker = rememberAttachmentPicker(onPicked = onAddAttachment, onRejected = onRejectAttachment)
    val recorder = rememberVoiceRecorder(onRecorded = onAddAttachment, onRejected = onRejectAttachment)
    // Long-lived effects and the dispose handler read this State, so they call the newest
    // onViewportChanged without restarting when the lambda changes.
    val reportVisibleMessagesDelegate = rememberUpdatedState(onViewportChanged)
    // The viewport flow reads the timeline through this State. Because it is read inside
    // snapshotFlow, a changed timeline re-emits without restarting the effect, which is keyed only
    // on list, chat and opening.
    val latestTimeline = rememberUpdatedState(timeline)
    // Captured once and kept for as long as this composition lives.
    val today = remember { LocalDate.now() }
    val localizedDateFormat = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }
    // stringResource works only during composition, so the toast text is resolved here and passed
    // to the row content for use from click handling.
    val copiedToastText = stringResource(R.string.thread_message_copied)
    // Both actions are rebuilt on each composition, so they capture the current timeline and
    // leadingRows.
    val closeSearchAction = CloseSearchAction(focusManager, showSearch, searchText, showNoMatches)
    val findMessageAction = FindMessageAction(
        timeline,
        focusManager,
        threadScope,
        searchText,
        showNoMatches,
        messageListState,
        leadingRows,
    )

    // The effect restarts whenever visibility flips, and focus is requested only when search
    // opens.
    LaunchedEffect(showSearch.value) {
        if (showSearch.value) requestSearchFocus(searchFocus)
    }
    // The newest message is at the bottom: a new last message scrolls there, unless the thread
    // was opened at a notification's message.
    val lastMessageId = uiState.messages.lastOrNull()?.id
    // Keyed on the last message id rather than the list, so prepending an older page leaves the
    // last id unchanged and does not jump to the bottom.
    LaunchedEffect(uiState.openingId, lastMessageId) {
        if (lastMessageId != null && uiState.notificationFocusMessageId == null) {
            // For example, with the load-older row present and 10 timeline rows, the target index
            // is 1 + 9 = 10.
            messageListState.scrollToItem(leadingRows + timeline.lastIndex)
        }
    }
    // These remembered states exist only while a focus id is set, so clearing it and setting it
    // again starts with fresh state.
    uiState.notificationFocusMessageId?.let { focusMessageId ->
        val notificationFocusReleased = remember(uiState.openingId) { mutableStateOf(false) }
        // Once the user drags the list, the notification target stops pulling the view back.
        val dragged = messageListState.interactionSource.collectIsDraggedAsState()
        // The list index of the target row is found by matching the row key to the message id,
        // then offset by leadingRows. For example, timeline index 4 with the older row becomes 5.
        // It is null while the message is not in the timeline.
        val currentFocusIndex = rememberUpdatedState(
            timeline.indexOfFirst { it.key == focusMessageId }.takeIf { it >= 0 }?.plus(leadingRows),
        )
        // The total row count includes the leading row, so the collector sees the same index space
        // as the list.
        val currentRowCount = rememberUpdatedState(leadingRows + timeline.size)
        // The effect restarts for each opening and each new target message.
        LaunchedEffect(uiState.openingId, focusMessageId) {
            // The flow emits a new pair whenever the drag state or the target's index changes,
            // such as when an older page loads and shifts the rows.
            snapshotFlow { dragged.value to currentFocusIndex.value }
                .collect(
                    MessageFocusCollector(
                        messageListState,
                        focusMessageId,
                        notificationFocusReleased,
                        currentFocusIndex,
                        currentRowCount,
                    ),
                )
        }
    }
    // Visible message rows; the readable ones are those wholly on screen (or taller than it).
    LaunchedEffect(messageListState, uiState.chatId, uiState.openingId) {
        // chatId and openingId are captured when the effect starts, so every viewport it emits
        // carries the chat and opening it began with. The effect keys restart it when they change.
        val chatId = uiState.chatId
        val openingId = uiState.openingId
        // snapshotFlow re-reads layoutInfo after each layout pass, so scrolling and resizing
        // produce new viewports. distinctUntilChanged then drops those whose id sets did not
        // change.
        snapshotFlow {
            val layoutInfo = messageListState.layoutInfo
            // Only message rows count. Divider and load-older keys are not in this set, so this
            // relies on message row keys being message ids.
            val messageIds = latestTimeline.value.mapNotNullTo(HashSet()) { (it as? ThreadTimelineRow.Message)?.message?.id }
            // visibleItemsInfo includes rows that are only partly on screen.
            val visible = layoutInfo.visibleItemsInfo.filter { it.key in messageIds }
            val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
            ThreadViewport(
                chatId,
                openingId,
                visible.mapTo(HashSet()) { it.key as String },
                visible.filter {
                    // A row is readable if it is as tall as the viewport, or if it lies wholly
                    // between the viewport edges. For a viewport from 0 to 1000, a row at offset
                    // 950 with size 100 is visible but not readable. A row at offset -100 with
                    // size 1200 is readable.
                    it.size >= viewportHeight ||
                        (it.offset >= layoutInfo.viewportStartOffset && it.offset + it.size <= layoutInfo.viewportEndOffset)
                }.mapTo(HashSet()) { it.key as String },
            )
        }.distinctUntilChanged().collect(ThreadViewportReporter(reportVisibleMessagesDelegate))
    }
    // The block captures the uiState current when the keys last changed. Switching chat or opening
    // disposes the old effect, which reports an empty viewport for the old chat and opening before
    // the new one starts.
    DisposableEffect(uiState.chatId, uiState.openingId) {
        reportNoVisibleMessagesOnDispose(uiState, reportVisibleMessagesDelegate)
    }

    AppScaffold(
        title = uiState.title,
        subtitle = uiState.subtitle,
        modifier = modifier.testTag("thread-screen"),
        navigationIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("thread-back"), content = backIcon)
                // The avatar is labelled with the conversation title. A null binary is passed
                // through as is.
                AvatarImage(label = uiState.title, binary = conversationAvatar, size = 36.dp)
            }
        },
        actions = {
            IconButton(
                onClick = { showSearch.value = true },
                modifier = Modifier.testTag("thread-search"),
                content = outlinedSearchIcon,
            )
            Box {
                IconButton(
                    onClick = { menuExpanded = true },
                    modifier = Modifier.testTag("thread-more"),
                    content = moreVertIcon,
                )
                // The menu holds a single refresh item, which closes the menu before calling
                // onRefresh.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(
                        text = refreshText,
                        onClick = {
                            menuExpanded = false
                            onRefresh()
                        },
                        modifier = Modifier.testTag("thread-refresh"),
                    )
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner slot sits above the search row and all notices.
            banner()
            if (showSearch.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typing clears the no-matches notice so it does not linger for a changed
                    // query. The keyboard search action runs the same find action as the button.
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = {
                            searchText.value = it
                            showNoMatches.value = false
                        },
                        placeholder = findLoadedText,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { findMessageAction() }),
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(searchFocus)
                            .testTag("thread-search-input"),
                    )
                    IconButton(onClick = findMessageAction, modifier = Modifier.testTag("thread-search-find"), content = searchIcon)
                    IconButton(onClick = closeSearchAction, modifier = Modifier.testTag("thread-search-close"), content = closeSearchIcon)
                }
                if (showNoMatches.value) {
                    ThreadNotice(stringResource(R.string.thread_find_no_matches), "thread-search-no-matches", error = true)
                }
            }
            // Only "closed" and "removed" show a notice, and any other lifecycle value shows
            // nothing here.
            when (uiState.lifecycleState) {
                "closed" -> ThreadNotice(stringResource(R.string.thread_closed), "thread-closed")
                "removed" -> ThreadNotice(stringResource(R.string.thread_removed), "thread-removed")
            }
            // The loading notice appears only while there are no messages yet, so a reload over
            // existing messages shows no notice.
            if (uiState.loading && uiState.messages.isEmpty()) {
                ThreadNotice(stringResource(R.string.thread_loading), "thread-loading")
            }
            // weight(1f) gives the list all the height left between the notices and the composer.
            LazyColumn(
                state = messageListState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("thread-messages"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This is the same leadingRows that every scroll index adds, so the row must exist
                // exactly when leadingRows is 1.
                if (leadingRows > 0) {
                    item(key = "thread-load-older") {
                        // While an older page loads, the notice replaces the button, so this row
                        // cannot start a second request.
                        if (uiState.loadingOlder) {
                            ThreadNotice(stringResource(R.string.thread_loading_older), "thread-loading-older")
                        } else {
                            TextButton(onClick = onLoadOlder, modifier = Modifier.testTag("thread-load-older")) {
                                Text(stringResource(R.string.thread_load_older))
                            }
                        }
                    }
                }
                // The timeline rows follow the load-older row. The expanded-message state is
                // passed in, so the rows can open the dialog below.
                ThreadTimelineItemContent(
                    today = today,
                    localizedDateFormat = localizedDateFormat,
                    timeline = timeline,
                    uiState = uiState,
                    resolveAttachmentUrl = resolveAttachmentUrl,
                    onLoadAttachmentPreview = onLoadAttachmentPreview,
                    onLoadAttachmentBinary = onLoadAttachmentBinary,
                    onOpenAttachment = onOpenAttachment,
                    expandedMessageId = expandedMessageId,
                    onSelectMessage = onSelectMessage,
                    onReplyMessage = onReplyMessage,
                    onForwardMessage = onForwardMessage,
                    clipboardManager = clipboardManager,
                    onCopyMessage = onCopyMessage,
                    context = context,
                    copiedToastText = copiedToastText,
                    onClearSelection = onClearSelection,
                    onEditMessage = onEditMessage,
                    onDeleteMessage = onDeleteMessage,
                )
            }
            // Errors appear under the list and above the composer.
            uiState.errorMessage?.let { ThreadNotice(it, "thread-error", error = true) }
            // Composing needs a non-blank chatId. Input is locked while sending and for any
            // lifecycle other than "active", including unknown values.
            MessageComposer(
                text = uiState.composerText,
                canCompose = uiState.chatId.isNotBlank(),
                isLocked = uiState.sending || uiState.lifecycleState != "active",
                secretPlaintextDisabled = uiState.kind == ThreadConversationKind.Secret,
                replyTo = uiState.replyDraft,
                forwardOf = uiState.forwardDraft,
                attachments = uiState.composerAttachments,
                isRecording = recorder.state.isRecording,
                recordingElapsedMillis = recorder.state.elapsedMillis,
                recordingStatus = recorder.state.errorMessage,
                onTextChange = onComposerTextChange,
                onSend = onSend,
                onCancelDraft = onCancelDraft,
                onAttachPhoto = picker.launchPhotoVideo,
                onAttachFile = picker.launchSafeFile,
                onRecordVoice = recorder.start,
                onStopVoiceRecording = recorder.stop,
                onCancelVoiceRecording = recorder.cancel,
                onRemoveAttachment = onRemoveAttachment,
                onRetryAttachment = onRetryAttachment,
            )
        }
    }

    // A message cut in its bubble is read in full here.
    expandedMessageId.value
        ?.let { id -> uiState.messages.firstOrNull { it.id == id } }
        ?.let { message ->
            AlertDialog(
                onDismissRequest = { expandedMessageId.value = null },
                confirmButton = {
                    TextButton(onClick = { expandedMessageId.value = null }, content = closeFullMessageText)
                },
                title = readFullMessageLabel,
                text = {
                    SelectionContainer {
                        // The full displayBody is selectable and scrollable. If the message leaves
                        // uiState.messages, the lookup above yields null and the dialog
                        // disappears, while expandedMessageId keeps its id.
                        Text(message.displayBody, modifier = Modifier.verticalScroll(rememberScrollState()))
                    }
                },
                modifier = Modifier.testTag("thread-full-message"),
            )
        }
}

/**
 * A one-line status text in bodySmall that takes the error colour when error is set. The tag lets
 * tests find each kind of notice.
 */
@Composable
private fun ThreadNotice(text: String, tag: String, error: Boolean = false) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag(tag),
    )
}
