/*
 * Loads the current account's conversation list in stages: cached items first, then a fresh page
 * from the repository, then a background pass that fills in profile data. Each stage writes its
 * result back to the cache. Every stage captures a generation number and an AccountCacheScope.
 * State updates and cache writes go ahead only while both are still current, so work from a
 * refresh that was superseded or cleared, or that began under another account, is dropped.
 * Realtime signals are debounced and wait for any running refresh before starting a new one.
 */
package net.dalritec.android.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dalritec.android.core.cache.AccountCacheScope

/**
 * ViewModel responsible for loading the current user's conversations.
 */
class ConversationListViewModel(
    private val repository: ConversationRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ConversationListUiState())

    /** Current conversation-list UI state. */
    val uiState: StateFlow<ConversationListUiState> = _uiState.asStateFlow()

    /**
     * Bumped by refresh and clear. Each launched stage compares the value it captured against this
     * to decide whether it still owns the state.
     */
    private val refreshGeneration = AtomicLong()
    private var refreshJob: Job? = null
    private var profileJob: Job? = null
    private var realtimeRefreshJob: Job? = null

    /** Cancels any running refresh and reloads the conversations, showing cached ones first. */
    fun refresh() {
        // Incremented before cancelling, so an old stage that runs past cancellation already sees
        // a stale generation.
        val generation = refreshGeneration.incrementAndGet()
        refreshJob?.cancel()
        profileJob?.cancel()
        // When no scope can be captured, the old jobs stay cancelled and the state is left
        // untouched.
        val scope = runCatching { repository.captureScope() }.getOrNull() ?: return
        updateRefresh(generation, scope) {
            // The spinner shows only when the list is empty, so items already shown stay visible
            // while reloading.
            it.copy(loading = it.conversations.isEmpty(), error = null)
        }
        refreshJob = viewModelScope.launch {
            val cached = withContext(ioDispatcher) {
                runCatching { repository.loadCachedConversations(scope) }.getOrNull()
            }
            if (cached != null) {
                updateRefresh(generation, scope) { it.copy(loading = false, error = null, conversations = cached.items) }
            }
            // Skips the network call if a clear, a newer refresh or an account switch happened
            // while the cache was read.
            if (!isCurrentRefresh(generation, scope)) return@launch

            val loaded = withContext(ioDispatcher) {
                runCatching { repository.loadConversationPage(scope) }
            }
            loaded.fold(
                onSuccess = { page ->
                    // Keep the cached title and avatar of items whose avatar user is unchanged
                    val previousById = cached?.items.orEmpty().associateBy(ConversationListItem::id)
                    val conversations = page.items.map { item ->
                        val previous = previousById[item.id] ?: return@map item
                        // For example, if both the cached and the new item have avatarUserId "u1",
                        // the cached title is kept. If the new one has "u2" or null, the new item
                        // is used unchanged.
                        if (item.avatarUserId == null || previous.avatarUserId != item.avatarUserId) return@map item
                        // A new avatar URL wins when it is present; otherwise the cached one fills
                        // the gap.
                        item.copy(title = previous.title, avatarUrl = item.avatarUrl ?: previous.avatarUrl)
                    }
                    val state = page.copy(items = conversations)
                    updateRefresh(generation, scope) { it.copy(loading = false, error = null, conversations = state.items) }
                    withContext(ioDispatcher) {
                        // Cache write failures are swallowed because the loaded page is already on
                        // screen.
                        runCatching {
                            if (isCurrentRefresh(generation, scope)) {
                                repository.writeCachedConversations(state, scope)
                            }
                        }
                    }
                    if (isCurrentRefresh(generation, scope) && state.items.any { it.avatarUserId != null }) {
                        // Runs only if some item has an avatar user. The next refresh or clear
                        // cancels it.
                        profileJob = viewModelScope.launch {
                            val result = withContext(ioDispatcher) {
                                runCatching {
                                    // Checked again on the IO dispatcher, since the refresh may
                                    // have been superseded before this job ran.
                                    if (!isCurrentRefresh(generation, scope)) return@withContext null
                                    repository.hydrateConversationProfiles(state, scope).also { hydrated ->
                                        if (hydrated != state && isCurrentRefresh(generation, scope)) repository.writeCachedConversations(hydrated, scope)
                                    }
                                }.getOrNull()
                            }
                            // The result is null when the refresh was superseded or hydration
                            // threw. Only the items are replaced; loading and error are left as
                            // they are.
                            result?.let { hydrated ->
                                updateRefresh(generation, scope) { it.copy(conversations = hydrated.items) }
                            }
                        }
                    }
                },
                onFailure = { error ->
                    updateRefresh(generation, scope) {
                        // Fallback text for exceptions that carry no message.
                        it.copy(loading = false, error = error.message ?: "Request failed")
                    }
                },
            )
        }
    }

    /**
     * Cancels all pending work and resets the UI state.
     */
    fun clear() {
        // Makes any in-flight updateRefresh a no-op even before the cancellations take effect.
        refreshGeneration.incrementAndGet()
        refreshJob?.cancel()
        refreshJob = null
        profileJob?.cancel()
        profileJob = null
        realtimeRefreshJob?.cancel()
        realtimeRefreshJob = null
        _uiState.value = ConversationListUiState()
    }

    /** Coalesces realtime refresh signals into a single list reload. */
    fun requestRealtimeRefresh() {
        // Signals are dropped while a pending realtime job exists, because that job will reload
        // anyway.
        if (realtimeRefreshJob?.isActive == true) return
        val scope = runCatching { repository.captureScope() }.getOrNull() ?: return
        realtimeRefreshJob = viewModelScope.launch {
            delay(250)
            // Waiting avoids cancelling a refresh mid-flight. The reload is skipped if the account
            // changed meanwhile.
            refreshJob?.join()
            if (scope.isCurrent()) refresh()
        }
    }

    /**
     * True only when no newer refresh or clear has happened and the captured account scope is
     * still current.
     */
    private fun isCurrentRefresh(
        generation: Long,
        scope: AccountCacheScope,
    ): Boolean = refreshGeneration.get() == generation && scope.isCurrent()

    /** Applies [transform] atomically, but only while the given refresh is still current. */
    private fun updateRefresh(
        generation: Long,
        scope: AccountCacheScope,
        transform: (ConversationListUiState) -> ConversationListUiState,
    ) {
        // If another update lands between the read and compareAndSet, the loop re-runs transform
        // on the fresh value. A stale refresh writes the current value back, which succeeds and
        // returns.
        while (true) {
            val current = _uiState.value
            val next = if (isCurrentRefresh(generation, scope)) transform(current) else current
            if (_uiState.compareAndSet(current, next)) return
        }
    }
}
