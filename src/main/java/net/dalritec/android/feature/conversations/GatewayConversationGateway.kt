/*
 * Implements ConversationGateway by forwarding each call with its arguments unchanged to
 * GatewayApi and returning the API response as is. Listing, direct and group creation, user
 * resolution, and group member and lifecycle calls also pass through the optional
 * validateAccessToken callback. Secret creation and all channel operations take no such callback.
 * Nothing is validated, retried or mapped here, so exceptions from the API reach callers directly,
 * who can turn them into ConversationError with mapConversationError.
 */
package net.dalritec.android.feature.conversations

import net.dalritec.android.core.model.ChannelSubscriberMutationResponse
import net.dalritec.android.core.model.ConversationLifecycleResponse
import net.dalritec.android.core.model.ConversationListResponse
import net.dalritec.android.core.model.CreateChannelConversationRequest
import net.dalritec.android.core.model.CreateChannelConversationResponse
import net.dalritec.android.core.model.CreateDirectConversationResponse
import net.dalritec.android.core.model.CreateGroupConversationRequest
import net.dalritec.android.core.model.CreateGroupConversationResponse
import net.dalritec.android.core.model.CreateSecretConversationResponse
import net.dalritec.android.core.model.GroupMembershipMutationResponse
import net.dalritec.android.core.model.ResolveUserResponse
import net.dalritec.android.core.network.GatewayApi

class GatewayConversationGateway(
    private val api: GatewayApi,
) : ConversationGateway {
    /**
     * limit and both before values are passed through as given, including nulls; no default page
     * size or cursor is added here.
     */
    override fun listConversations(
        limit: Int?,
        beforeCreatedAt: String?,
        beforeConversationId: String?,
        validateAccessToken: ((String?) -> Unit)?,
    ): ConversationListResponse =
        api.listConversations(limit, beforeCreatedAt, beforeConversationId, validateAccessToken)

    /**
     * peerUserId is not trimmed or checked with requireCanonicalUserId here, so any normalization
     * must happen before this call.
     */
    override fun createDirectConversation(
        peerUserId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): CreateDirectConversationResponse = api.createDirectConversation(peerUserId, validateAccessToken)

    /**
     * There is no token callback parameter, so no validateAccessToken hook can run for secret
     * creation through this gateway.
     */
    override fun createSecretConversation(peerUserId: String): CreateSecretConversationResponse =
        api.createSecretConversation(peerUserId)

    override fun createGroupConversation(
        request: CreateGroupConversationRequest,
        validateAccessToken: ((String?) -> Unit)?,
    ): CreateGroupConversationResponse = api.createGroupConversation(request, validateAccessToken)

    /**
     * The request object goes out exactly as built; name and description rules from
     * normalizeConversationName and normalizeConversationDescription are not applied here.
     */
    override fun createChannelConversation(request: CreateChannelConversationRequest): CreateChannelConversationResponse =
        api.createChannelConversation(request)

    /**
     * Any identifier string is forwarded, not only canonical ids, which makes this the lookup path
     * for values that fail looksLikeCanonicalUserId.
     */
    override fun resolveUserId(
        identifier: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): ResolveUserResponse = api.resolveUserId(identifier, validateAccessToken)

    override fun addGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): GroupMembershipMutationResponse = api.addGroupMember(groupId, userId, validateAccessToken)

    override fun addChannelSubscriber(
        channelId: String,
        userId: String,
    ): ChannelSubscriberMutationResponse = api.addChannelSubscriber(channelId, userId)

    override fun removeGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): GroupMembershipMutationResponse = api.removeGroupMember(groupId, userId, validateAccessToken)

    override fun removeChannelSubscriber(
        channelId: String,
        userId: String,
    ): ChannelSubscriberMutationResponse = api.removeChannelSubscriber(channelId, userId)

    override fun closeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): ConversationLifecycleResponse = api.closeGroupConversation(groupId, validateAccessToken)

    override fun removeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): ConversationLifecycleResponse = api.removeGroupConversation(groupId, validateAccessToken)

    override fun closeChannelConversation(channelId: String): ConversationLifecycleResponse =
        api.closeChannelConversation(channelId)

    override fun removeChannelConversation(channelId: String): ConversationLifecycleResponse =
        api.removeChannelConversation(channelId)
}
