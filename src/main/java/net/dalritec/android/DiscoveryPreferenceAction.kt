/*
 * Runs the discovery preference flow for the login state captured at construction, giving
 * runDiscoveryPreference a loader for the current consent.
 */
package net.dalritec.android

import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.feature.auth.LoginUiState
import net.dalritec.android.feature.auth.LoginViewModel

internal class DiscoveryPreferenceAction(
    private val expectedLogin: LoginUiState,
    private val appGraph: AndroidAppGraph,
    private val loginViewModel: LoginViewModel
) : suspend () -> DiscoveryConsent {
    /**
     * Suspending, so callers need a coroutine. The consent comes from
     * runDiscoveryPreference.
     */
    override suspend fun invoke(): DiscoveryConsent {
        // A new loader is made per call, and it reaches the graph only if runDiscoveryPreference
        // invokes it.
        val consentLoader = DiscoveryConsentAction(appGraph)
        return runDiscoveryPreference(loginViewModel, appGraph, expectedLogin, consentLoader)
    }
}
