/*
 * Turns a discovery consent change into a suspend callback bound to one login snapshot, so callers
 * pass only the identifier and the new value.
 */
package net.dalritec.android

import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.core.model.DiscoveryIdentifier
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel

/** Updates the discovery consent while the expected login is still current. */
internal class DiscoveryConsentUpdate(
    private val expectedLogin: LoginUiState,
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel,
) : suspend (DiscoveryIdentifier, Boolean) -> DiscoveryConsent {
    /**
     * The update sits in a lambda so that runDiscoveryPreference, given the expected login,
     * decides whether and when it runs.
     */
    override suspend fun invoke(identifier: DiscoveryIdentifier, value: Boolean): DiscoveryConsent =
        runDiscoveryPreference(
            loginViewModel,
            appGraph,
            expectedLogin,
        ) { appGraph.updateDiscoveryConsent(identifier, value) }
}
