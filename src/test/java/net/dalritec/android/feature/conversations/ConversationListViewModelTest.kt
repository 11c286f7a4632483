/*
 * Checks that ConversationListViewModel.refresh first shows the rows already held in
 * ConversationListCache, then merges in the gateway's answer. It also checks that a later failed
 * refresh keeps the last rows and adds an error. The repository uses the shared FakeGateway and a
 * list cache in a temporary directory, both tied to the owner usr_me. Dispatchers.Unconfined runs
 * the work inline, and idling the main looper drains what was posted to the main thread before
 * state is read.
 */
package net.dalritec.android.feature.conversations

import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.model.ConversationListResponse
import net.dalritec.android.core.network.GatewayError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Under Robolectric for the main dispatcher the view model's scope runs on. */
@RunWith(RobolectricTestRunner::class)
class ConversationListViewModelTest {
    private val gateway = FakeGateway()
    /**
     * Cache and repository read the owner through a function; the same fixed owner lets the view
     * model read what the test writes.
     */
    private val listCache = ConversationListCache(LocalBinaryCache(Files.createTempDirectory("list").toFile()), { "usr_me" })
    private val repository = ConversationRepository(gateway, { "usr_me" }, conversationListCache = listCache)

    @Test
    fun refreshShowsTheCachedListBeforeAskingTheGatewayAndKeepsRowsOnFailure() {
        val cachedDm = ConversationListItem(
            id = "dm_1", kind = ConversationKind.Direct, title = "Bob", secondaryLabel = "", avatarAssetId = null,
            avatarUrl = "/v1/profiles/usr_bob/avatar", avatarUserId = "usr_bob", unreadCount = 0, updatedAt = "",
            lifecycleState = "active", canManageLifecycle = false, memberships = emptyList(),
        )
        // Seeds the cache before the view model exists, so the first rows it can show come from
        // disk.
        listCache.write(ConversationListState(listOf(cachedDm), null, null))
        val viewModel = ConversationListViewModel(repository, Dispatchers.Unconfined)
        var shownWhenAsked: List<String>? = null
        // Runs inside listConversations before the page is returned, capturing what the screen
        // held at the moment the gateway was asked.
        gateway.onList = { shownWhenAsked = viewModel.uiState.value.conversations.map { it.title } }
        gateway.pages += ConversationListResponse(
            listOf(summary("dm_1", "direct", a = "usr_me", b = "usr_bob", unread = 1), summary("grp_1", "group", name = "Team")),
        )

        viewModel.refresh()
        ShadowLooper.idleMainLooper()
        // Only the cached row was visible then, which proves the cache is shown before the network
        // answer.
        assertEquals(listOf("Bob"), shownWhenAsked)
        // The peer's cached title and picture stay until the profile is looked up again.
        val shown = viewModel.uiState.value
        assertEquals(listOf("Bob", "Team"), shown.conversations.map { it.title })
        assertEquals("/v1/profiles/usr_bob/avatar", shown.conversations[0].avatarUrl)
        // The unread count comes from the new summary, while the title and avatar stay from the
        // cache.
        assertEquals(1, shown.conversations[0].unreadCount)
        assertEquals(false, shown.loading)
        // The merged list was written back, so the cache now holds both rows in gateway order.
        assertEquals(listOf("dm_1", "grp_1"), repository.loadCachedConversations()?.items?.map { it.id })

        // No page is queued for this refresh; record throws first, so pages.removeFirst is never
        // reached.
        gateway.failure = GatewayError(503, "unavailable", "")
        viewModel.refresh()
        ShadowLooper.idleMainLooper()
        // The failed refresh leaves the previous two rows in place and sets an error alongside
        // them.
        assertEquals(listOf("dm_1", "grp_1"), viewModel.uiState.value.conversations.map { it.id })
        assertTrue(viewModel.uiState.value.error != null)
    }
}
