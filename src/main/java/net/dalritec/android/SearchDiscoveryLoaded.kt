/*
 * Runs a discovery search by display name or by keyword, but only while the expected login is
 * still current, and returns any repository exception as a failed Result.
 */
package net.dalritec.android

import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel
import net.dalritec.android.feature.discovery.DiscoveryRepository

// Returns null when the login has changed since the search was started.
internal fun searchDiscoveryLoaded(
    expectedLogin: LoginUiState,
    loginViewModel: LoginViewModel,
    appGraph: AndroidAppGraph,
    searchByName: Boolean,
    keywordOrDisplayName: String,
    cursor: String?
): Result<DiscoveryRepository.Page>? =
    if (isCurrentLogin(loginViewModel, appGraph, expectedLogin)) {
        runCatching {
            if (searchByName) {
                appGraph.discoveryRepository.searchDisplayNames(keywordOrDisplayName, cursor)
            } else {
                // Keyword search takes no cursor, so its entries are wrapped in a Page built from
                // the entries alone.
                DiscoveryRepository.Page(entries = appGraph.discoveryRepository.search(keywordOrDisplayName))
            }
        }
    } else {
        null
    }
