/*
 * Builds participant labels from contacts or public profiles and picks contacts eligible for
 * groups. Both label sources pass through one builder that drops values equal to the user id. It
 * also checks whether an actor may manage group members.
 */
package net.dalritec.android.feature.conversations

import net.dalritec.android.feature.contacts.ContactEntry
import net.dalritec.android.feature.contacts.isSafePublicUsernameAlias
import net.dalritec.android.feature.profile.PublicUserProfile

fun ContactEntry.participantLabel(): ParticipantLabel =
    participantLabel(
        userId = userId,
        displayName = displayName,
        nickname = secondaryLabel,
    )

fun PublicUserProfile.participantLabel(): ParticipantLabel =
    participantLabel(
        userId = userId,
        displayName = displayName,
        nickname = nickname.ifBlank {
            username.takeIf { isSafePublicUsernameAlias(it) }.orEmpty()
        },
    )

private fun participantLabel(
    userId: String,
    displayName: String,
    nickname: String,
): ParticipantLabel {
    // For userId "usr_a", displayName "usr_a" and nickname "Ann", the result is name "Ann" with an
    // empty nickname.
    val name = displayName.trim().takeIf { it.isNotEmpty() && !it.equals(userId, ignoreCase = true) }
    val nick = nickname.trim()
        .takeIf { it.isNotEmpty() && !it.equals(userId, ignoreCase = true) && it != name }
        .orEmpty()
    return ParticipantLabel(
        name = name ?: nick,
        nickname = if (name != null) nick else "",
    )
}

/**
 * Keeps the first entry per userId, and exclusion uses exact, untrimmed ids.
 */
fun List<ContactEntry>.eligibleGroupContacts(excludedUserIds: Set<String>): List<ContactEntry> =
    filter { looksLikeCanonicalUserId(it.userId) && it.userId !in excludedUserIds }
        .distinctBy { it.userId }

/**
 * The role must equal "admin" exactly.
 */
fun ConversationListItem.canManageGroupMembers(actorUserId: String): Boolean =
    kind == ConversationKind.Group &&
        canManageLifecycle &&
        memberships.any { it.userId == actorUserId && it.role == "admin" }
