/*
 * Turns graph.loadDiscoveryConsent into a function value that loads again on each call, with
 * nothing cached here.
 */
package net.dalritec.android

import net.dalritec.android.core.model.DiscoveryConsent

internal class DiscoveryConsentAction(private val graph: AndroidAppGraph) : () -> DiscoveryConsent {
    override fun invoke(): DiscoveryConsent = graph.loadDiscoveryConsent()
}
