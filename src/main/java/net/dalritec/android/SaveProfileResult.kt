/*
 * Runs the profile action for the current account scope and returns any thrown exception as a
 * failed Result.
 */
package net.dalritec.android

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.feature.profile.SelfProfile

internal fun saveProfileResult(
    action: (AccountCacheScope) -> SelfProfile,
    currentAccountScope: AccountCacheScope
): Result<SelfProfile> = runCatching { action(currentAccountScope) }
