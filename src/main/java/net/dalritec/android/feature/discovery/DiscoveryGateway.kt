/*
 * Declares the discovery backend calls: conversation and user searches, cursor-paged display-name
 * search, and joining groups or subscribing to channels.
 */
package net.dalritec.android.feature.discovery

import net.dalritec.android.core.model.DiscoverySearchResponse

interface DiscoveryGateway {
    fun searchConversations(query: String, type: String): DiscoverySearchResponse

    fun searchUsers(query: String): DiscoverySearchResponse

    /**
     * Unless overridden, returns an empty result list and makes no request.
     */
    fun searchDisplayNames(query: String, cursor: String?): DiscoverySearchResponse = DiscoverySearchResponse(emptyList())

    fun joinGroup(groupId: String)

    fun subscribeChannel(channelId: String)
}
