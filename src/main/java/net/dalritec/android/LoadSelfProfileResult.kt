/*
 * Loads the self profile through the repository, returning thrown exceptions as a failed Result.
 */
package net.dalritec.android

import net.dalritec.android.feature.profile.SelfProfile

internal suspend fun loadSelfProfileResult(
    appGraph: AndroidAppGraph,
): Result<SelfProfile> = runCatching {
    appGraph.profileRepository.loadSelfProfile()
}
