/*
 * Declares synchronous calls for listing conversations, resolving users, creating direct, secret,
 * group and channel conversations, and changing members and lifecycle. Each method returns its
 * response model directly, so how failures surface depends on the implementation. Eight methods
 * take an optional validateAccessToken callback, defaulting to null, that receives a nullable
 * String; the secret and channel methods take none.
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

interface ConversationGateway {
    /**
     * All three paging arguments are nullable; the before pair matches the nextBefore fields kept
     * in CachedConversationListState.
     */
    fun listConversations(
        limit: Int?,
        beforeCreatedAt: String?,
        beforeConversationId: String?,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationListResponse

    /**
     * Takes a free-form identifier rather than a user id, while the create and membership methods
     * below all take ids.
     */
    fun resolveUserId(identifier: String, validateAccessToken: ((String?) -> Unit)? = null): ResolveUserResponse

    fun createDirectConversation(
        peerUserId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): CreateDirectConversationResponse

    fun createSecretConversation(peerUserId: String): CreateSecretConversationResponse

    /**
     * Group and channel creation take request objects, whereas direct and secret creation take
     * only a peer id.
     */
    fun createGroupConversation(
        request: CreateGroupConversationRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): CreateGroupConversationResponse

    fun createChannelConversation(request: CreateChannelConversationRequest): CreateChannelConversationResponse

    /**
     * Adding and removing group members share GroupMembershipMutationResponse.
     */
    fun addGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): GroupMembershipMutationResponse

    fun removeGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): GroupMembershipMutationResponse

    /**
     * Channel subscriber changes take no token callback, unlike the group member methods.
     */
    fun addChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse

    fun removeChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse

    /**
     * Remove and close both return ConversationLifecycleResponse, for groups here and for channels
     * below.
     */
    fun removeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationLifecycleResponse

    fun closeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationLifecycleResponse

    fun removeChannelConversation(channelId: String): ConversationLifecycleResponse

    fun closeChannelConversation(channelId: String): ConversationLifecycleResponse
}
