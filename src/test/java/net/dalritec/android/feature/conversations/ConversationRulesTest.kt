/*
 * Checks the plain helpers behind the conversation screens. These cover how contacts and public
 * profiles become a ParticipantLabel, which contacts may join a group, and who may manage group
 * members. They also cover how a conversation's avatar cache key and title come from its own asset
 * or from a peer's public profile. The contact and profile builders fill the unused fields with
 * empty values. The shared group fixture is varied per assertion through copy.
 */
package net.dalritec.android.feature.conversations

import net.dalritec.android.core.model.ConversationMembershipDto
import net.dalritec.android.core.model.conversationAvatarKey
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.profile.PublicUserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationRulesTest {
    private fun contact(userId: String, name: String, nickname: String = "") = ContactEntry(userId, name, nickname, "", null, "")
    private fun profile(userId: String, name: String, nickname: String = "", username: String = "", avatarUrl: String = "") =
        PublicUserProfile(userId, name, nickname, username, "", avatarUrl)

    /**
     * usr_me is admin and usr_b a plain member, and lifecycle management is allowed.
     */
    private val group = ConversationListItem(
        id = "grp_1", kind = ConversationKind.Group, title = "Team", secondaryLabel = "group", avatarAssetId = null,
        avatarUrl = null, unreadCount = 0, updatedAt = "", lifecycleState = "active", canManageLifecycle = true,
        memberships = listOf(ConversationMembershipDto("usr_me", "admin"), ConversationMembershipDto("usr_b", "member")),
    )

    @Test
    fun participantLabelsContactEligibilityAndManageRights() {
        // The name is trimmed before use.
        assertEquals(ParticipantLabel("Ann", "annie"), contact("usr_a", " Ann ", "annie").participantLabel())
        // A name that is only the id gives way to the nickname; a nickname equal to the name is dropped.
        assertEquals(ParticipantLabel("bob", ""), contact("usr_a", "USR_A", "bob").participantLabel())
        assertEquals(ParticipantLabel("Ann", ""), contact("usr_a", "Ann", "Ann").participantLabel())
        // A profile without a nickname shows its username unless that looks like an address.
        assertEquals(ParticipantLabel("Ann", "ann_k"), profile("usr_a", "Ann", username = "ann_k").participantLabel())
        assertEquals(ParticipantLabel("Ann", ""), profile("usr_a", "Ann", username = "ann@example.com").participantLabel())

        val contacts = listOf(contact("usr_a", "Ann"), contact("bob", "Bob"), contact("usr_me", "Me"), contact("usr_a", "Ann 2"))
        // bob lacks the usr_ prefix, usr_me is excluded, and the second usr_a is a duplicate, so
        // only the first usr_a entry stays.
        assertEquals(listOf(contact("usr_a", "Ann")), contacts.eligibleGroupContacts(setOf("usr_me")))

        // Management needs a group, the caller's admin membership and canManageLifecycle; taking
        // away any one of the three gives false.
        assertTrue(group.canManageGroupMembers("usr_me"))
        assertFalse(group.canManageGroupMembers("usr_b"))
        assertFalse(group.copy(canManageLifecycle = false).canManageGroupMembers("usr_me"))
        assertFalse(group.copy(kind = ConversationKind.Channel).canManageGroupMembers("usr_me"))
    }

    @Test
    fun avatarKeysPreferTheConversationAssetAndProfilesFillDirectChats() {
        // The trimmed conversation asset id wins over both the avatar user and the URL.
        assertEquals(conversationAvatarKey("grp_1", "ast_1"), group.copy(avatarAssetId = " ast_1 ", avatarUserId = "usr_b", avatarUrl = "/x").avatarCacheKey())
        val direct = group.copy(id = "dm_1", kind = ConversationKind.Direct, title = "", avatarUserId = "usr_b")
        // A direct chat with no asset and no avatar URL has no key yet.
        assertNull(direct.avatarCacheKey())

        // The peer's profile supplies the title and switches the key to the profile avatar.
        val withProfile = direct.withPublicProfile(profile("usr_b", "Bob", avatarUrl = "/v1/profiles/usr_b/avatar"))
        assertEquals("Bob", withProfile.title)
        assertEquals(publicProfileAvatarKey("usr_b"), withProfile.avatarCacheKey())
        // Another user's profile changes nothing; a profile without a picture clears it and keeps a known title.
        assertEquals(withProfile, withProfile.withPublicProfile(profile("usr_c", "Carl", avatarUrl = "/c")))
        val cleared = withProfile.withPublicProfile(profile("usr_b", "", avatarUrl = " "))
        assertEquals("Bob", cleared.title)
        assertNull(cleared.avatarCacheKey())
    }
}
