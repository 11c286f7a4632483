/*
 * Holds another user's profile fields and derives the label shown for them.
 */
package net.dalritec.android.feature.profile

data class PublicUserProfile(
    val userId: String,
    val displayName: String,
    val nickname: String,
    val username: String,
    val statusText: String,
    val avatarUrl: String,
) {
    /**
     * Unlike SelfProfile, this is empty when all names are blank and isSafePublicFallback rejects
     * the username.
     */
    val publicLabel: String
        get() = displayName.trim().ifEmpty { nickname.trim() }
            .ifEmpty { username.trim().takeIf(::isSafePublicFallback).orEmpty() }
}
