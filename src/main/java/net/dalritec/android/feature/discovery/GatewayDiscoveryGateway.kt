/*
 * Adapts GatewayApi to DiscoveryGateway by passing most calls straight through. User search is the
 * exception: when the discovery route is missing, it answers private queries with an empty result
 * and sends public ones to the legacy route.
 */
package net.dalritec.android.feature.discovery

import net.dalritec.android.core.model.DiscoverySearchResponse
import net.dalritec.android.core.network.GatewayApi
import net.dalritec.android.core.network.GatewayError

class GatewayDiscoveryGateway(
    private val api: GatewayApi,
) : DiscoveryGateway {
    override fun searchDisplayNames(
        query: String,
        cursor: String?,
    ): DiscoverySearchResponse = api.searchDisplayNames(query, cursor)

    override fun searchUsers(query: String): DiscoverySearchResponse =
        try {
            api.searchDiscoveryUsers(query)
        } catch (error: GatewayError) {
            // Any other gateway error propagates unchanged, including a 404 or 405 that carries a
            // different code.
            if (!error.isMissingDiscoveryRoute()) throw error

            // Without the discovery route, private queries fail closed with no results;
            // only public nickname queries fall back to the legacy route.
            if (isPrivateDiscoveryQuery(query.trim())) {
                DiscoverySearchResponse(emptyList())
            } else {
                // The legacy route receives the untrimmed query, because only the private check
                // uses the trimmed form.
                api.searchLegacyDiscoveryUsers(query)
            }
        }

    override fun searchConversations(
        query: String,
        type: String,
    ): DiscoverySearchResponse = api.searchDiscoveryConversations(query, type)

    override fun joinGroup(groupId: String) = api.joinDiscoveredGroup(groupId)

    override fun subscribeChannel(channelId: String) = api.subscribeDiscoveredChannel(channelId)
}
