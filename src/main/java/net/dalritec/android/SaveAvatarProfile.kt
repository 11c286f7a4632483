/*
 * Replaces the avatar through the profile repository within the given account cache scope,
 * returning the resulting profile or any thrown exception as a failed Result.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.profile.ProfileAvatarUploadInput
import net.dalritec.android.feature.profile.SelfProfile

internal suspend fun saveAvatarProfile(
    appGraph: AndroidAppGraph,
    input: ProfileAvatarUploadInput,
    scope: AccountCacheScope,
): Result<SelfProfile> = runCatching {
    appGraph.profileRepository.replaceAvatar(input, scope)
}
