/*
 * Turns typed calls into HTTP requests against the gateway's /v1 paths and decodes each JSON reply
 * into the declared return type. Public methods check and percent-encode their inputs: ids become
 * path segments through pathSegment, and optional parameters become a query string through
 * buildPath. They then hand off to the private reified helpers (get, post, postEmpty, put, patch,
 * delete), each of which calls httpClient.execute and decodes the body with httpClient.json. Media
 * uploads and downloads instead use executeBytes, executeBinary or url, and the decodeSafe*
 * functions. Input checks use require, so bad input throws IllegalArgumentException before any
 * request is built.
 */
package net.dalritec.android.core.network

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.serializer
import net.dalritec.android.core.model.AddContactRequest
import net.dalritec.android.core.model.AuthLoginRequest
import net.dalritec.android.core.model.AuthRegisterRequest
import net.dalritec.android.core.model.ChannelSubscriberMutationResponse
import net.dalritec.android.core.model.ChatMessageDto
import net.dalritec.android.core.model.ConfirmRegistrationRequest
import net.dalritec.android.core.model.ContactSummaryDto
import net.dalritec.android.core.model.ConversationLifecycleResponse
import net.dalritec.android.core.model.ConversationListResponse
import net.dalritec.android.core.model.ConversationMetadataUpdateRequest
import net.dalritec.android.core.model.ConversationReceiptSummary
import net.dalritec.android.core.model.CreateChannelConversationRequest
import net.dalritec.android.core.model.CreateChannelConversationResponse
import net.dalritec.android.core.model.CreateDirectConversationRequest
import net.dalritec.android.core.model.CreateDirectConversationResponse
import net.dalritec.android.core.model.CreateGroupConversationRequest
import net.dalritec.android.core.model.CreateGroupConversationResponse
import net.dalritec.android.core.model.CreateSecretConversationRequest
import net.dalritec.android.core.model.CreateSecretConversationResponse
import net.dalritec.android.core.model.DeleteDirectConversationResponse
import net.dalritec.android.core.model.DiscoveryConsent
import net.dalritec.android.core.model.DiscoveryIdentifier
import net.dalritec.android.core.model.DiscoverySearchResponse
import net.dalritec.android.core.model.DiscoverySearchWireResponse
import net.dalritec.android.core.model.FinalizeMediaUploadRequest
import net.dalritec.android.core.model.FinalizeMediaUploadResponse
import net.dalritec.android.core.model.GroupMembershipMutationResponse
import net.dalritec.android.core.model.InitiateMediaUploadRequest
import net.dalritec.android.core.model.InitiateMediaUploadResponse
import net.dalritec.android.core.model.ListPushSubscriptionsResponse
import net.dalritec.android.core.model.LogoutRequest
import net.dalritec.android.core.model.MarkReceiptRequest
import net.dalritec.android.core.model.MediaAssetReadContext
import net.dalritec.android.core.model.MediaAssetResponse
import net.dalritec.android.core.model.MembershipMutationRequest
import net.dalritec.android.core.model.MessageContextResponse
import net.dalritec.android.core.model.MessageListResponse
import net.dalritec.android.core.model.PushSubscriptionRecord
import net.dalritec.android.core.model.ReceiptSummary
import net.dalritec.android.core.model.RefreshSessionRequest
import net.dalritec.android.core.model.RegisterPushSubscriptionRequest
import net.dalritec.android.core.model.RegistrationConfirmationResponse
import net.dalritec.android.core.model.ResendRegistrationCodeRequest
import net.dalritec.android.core.model.ResolveUserRequest
import net.dalritec.android.core.model.ResolveUserResponse
import net.dalritec.android.core.model.RevokePushSubscriptionResponse
import net.dalritec.android.core.model.SecretMessageRequest
import net.dalritec.android.core.model.SendChatMessageRequest
import net.dalritec.android.core.model.TokenPairResponse
import net.dalritec.android.core.model.UploadBinaryResponse
import net.dalritec.android.core.model.UserProfileSummary
import net.dalritec.android.core.model.decodeSafeFinalizeMediaUploadResponse
import net.dalritec.android.core.model.decodeSafeInitiateMediaUploadResponse
import net.dalritec.android.core.model.decodeSafeMediaAssetResponse
import net.dalritec.android.core.model.decodeSafeUploadBinaryResponse
import net.dalritec.android.core.model.toDiscoveryResult
import net.dalritec.android.core.session.SessionGateway
import okhttp3.HttpUrl

/**
 * Holds no state of its own beyond the client, so every call shares httpClient's json
 * configuration. The login, refreshSession and logout overrides let it serve as a SessionGateway.
 */
class GatewayApi(
    private val httpClient: GatewayHttpClient = GatewayHttpClient(),
) : SessionGateway {
    /**
     * Sent with requireAuth = false, since a login call is made before the caller holds a session;
     * the reply is decoded straight into a TokenPairResponse.
     */
    override fun login(request: AuthLoginRequest): TokenPairResponse =
        post("/v1/auth/login", request, requireAuth = false)

    /**
     * Bypasses the post helper and uses httpClient.executeRefresh with a hand-encoded body, so the
     * refresh token travels in a RefreshSessionRequest JSON object. The returned string is then
     * decoded into a TokenPairResponse.
     */
    override fun refreshSession(refreshToken: String): TokenPairResponse =
        httpClient.executeRefresh(
            "/v1/auth/refresh",
            httpClient.json.encodeToString(
                RefreshSessionRequest.serializer(),
                RefreshSessionRequest(refreshToken = refreshToken),
            ),
        ).let { response ->
            httpClient.json.decodeFromString(TokenPairResponse.serializer(), response)
        }

    /**
     * The only call here that overrides the Accept header, passing "application/json;
     * registration-flow=1" through post to httpClient.execute.
     */
    fun register(request: AuthRegisterRequest): RegistrationConfirmationResponse =
        post(
            "/v1/auth/register",
            request,
            requireAuth = false,
            accept = "application/json; registration-flow=1",
        )

    /**
     * Like register and confirmRegistration, this runs unauthenticated, because no token pair
     * exists until confirmation succeeds.
     */
    fun resendRegistrationCode(request: ResendRegistrationCodeRequest): RegistrationConfirmationResponse =
        post("/v1/auth/register/resend", request, requireAuth = false)

    fun confirmRegistration(request: ConfirmRegistrationRequest): TokenPairResponse =
        post("/v1/auth/register/confirm", request, requireAuth = false)

    /**
     * Any reply body is discarded. Errors surface only if httpClient.execute throws them.
     */
    override fun logout(refreshToken: String) {
        // Built by hand because execute takes a JSON string rather than a typed request.
        val body = httpClient.json.encodeToString(
            LogoutRequest.serializer(),
            LogoutRequest(refreshToken = refreshToken),
        )
        httpClient.execute(
            method = "POST",
            path = "/v1/auth/logout",
            bodyJson = body,
            requireAuth = false,
        )
    }

    /**
     * The identifier is trimmed but not checked for emptiness, so "  " is sent as an empty
     * identifier. The call uses post's default requireAuth = true.
     */
    fun resolveUserId(
        identifier: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ResolveUserResponse =
        post(
            "/v1/auth/resolve-user",
            ResolveUserRequest(identifier.trim()),
            validateAccessToken = validateAccessToken,
        )

    /**
     * The explicit type arguments make post decode the wire shape, which toDiscoverySearchResponse
     * then converts into the public response.
     */
    fun searchDiscoveryUsers(query: String): DiscoverySearchResponse =
        post<DiscoveryPeopleQuery, DiscoverySearchWireResponse>(
            "/v1/discovery/users",
            DiscoveryPeopleQuery(q = requireQueryValue(query, "q")),
            requireAuth = true,
        ).toDiscoverySearchResponse()

    /**
     * Sends the same query as searchDiscoveryUsers, but as GET /v1/discovery/users?q=... through
     * discoverySearch instead of a POST body.
     */
    internal fun searchLegacyDiscoveryUsers(query: String): DiscoverySearchResponse {
        // A blank query fails in requireQueryValue before the path is built. For example, "ann
        // lee" becomes "?q=ann%20lee".
        val path = buildPath(
            basePath = "/v1/discovery/users",
            query = mapOf("q" to requireQueryValue(query, "q")),
        )
        return discoverySearch(path)
    }

    /**
     * Passes "display_name" as the second DiscoveryPeopleQuery argument along with a cursor that
     * may be null, then maps the wire reply the same way searchDiscoveryUsers does.
     */
    fun searchDisplayNames(query: String, cursor: String?): DiscoverySearchResponse =
        post<DiscoveryPeopleQuery, DiscoverySearchWireResponse>(
            "/v1/discovery/users",
            DiscoveryPeopleQuery(requireQueryValue(query, "q"), "display_name", cursor),
            requireAuth = true,
        ).toDiscoverySearchResponse()

    /**
     * The JSON body is a one-entry object whose key is identifier.field, for example {"<field>":
     * true}, sent by PATCH.
     */
    fun updateDiscoveryConsent(identifier: DiscoveryIdentifier, enabled: Boolean): DiscoveryConsent =
        patch<Map<String, Boolean>, DiscoveryConsent>(
            "/v1/profile/discovery",
            mapOf(identifier.field to enabled),
        )

    fun getDiscoveryConsent(): DiscoveryConsent =
        get("/v1/profile/discovery")

    /**
     * Both values are trimmed and required non-blank, so passing type = "" throws instead of
     * falling back to "all".
     */
    fun searchDiscoveryConversations(query: String, type: String = "all"): DiscoverySearchResponse {
        // linkedMapOf keeps insertion order, so q always comes before type in the query string.
        val path = buildPath(
            basePath = "/v1/discovery/conversations",
            query = linkedMapOf(
                "q" to requireQueryValue(query, "q"),
                "type" to requireQueryValue(type, "type"),
            ),
        )
        return discoverySearch(path)
    }

    /**
     * The reply body is ignored. Only the id check and the request itself can fail.
     */
    fun joinDiscoveredGroup(groupId: String) {
        httpClient.execute(
            method = "POST",
            path = "/v1/discovery/groups/${pathSegment(groupId, "group_id")}/join",
        )
    }

    fun subscribeDiscoveredChannel(channelId: String) {
        httpClient.execute(
            method = "POST",
            path = "/v1/discovery/channels/${pathSegment(channelId, "channel_id")}/subscribe",
        )
    }

    /**
     * The user id only needs to be non-blank and free of "/". Unlike addContact, it is not
     * required to start with usr_.
     */
    fun getProfileByUserId(userId: String): UserProfileSummary =
        get("/v1/profiles/${pathSegment(userId, "user_id")}")

    fun listContacts(validateAccessToken: ((String?) -> Unit)? = null): List<ContactSummaryDto> =
        get("/v1/contacts", validateAccessToken = validateAccessToken)

    /**
     * The id is checked with requireCanonicalUserId, so for example "bob" throws before any
     * request, while " usr_42 " is sent as "usr_42".
     */
    fun addContact(
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ContactSummaryDto =
        post(
            "/v1/contacts",
            AddContactRequest(userId = requireCanonicalUserId(userId, "user_id")),
            validateAccessToken = validateAccessToken,
        )

    fun removeContact(
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ) {
        // The canonical-id check runs first, and pathSegment then trims, checks and encodes the
        // result again for the URL.
        httpClient.execute(
            method = "DELETE",
            path = "/v1/contacts/${pathSegment(requireCanonicalUserId(userId, "user_id"), "user_id")}",
            validateAccessToken = validateAccessToken,
        )
    }

    fun listPushSubscriptions(userId: String): ListPushSubscriptionsResponse =
        get("/v1/users/${pathSegment(userId, "user_id")}/push-subscriptions")

    fun registerPushSubscription(
        userId: String,
        request: RegisterPushSubscriptionRequest,
    ): PushSubscriptionRecord =
        post("/v1/users/${pathSegment(userId, "user_id")}/push-subscriptions", request)

    /**
     * The endpoint is sent as a query parameter, so characters such as ':' and '/' inside it are
     * percent-encoded by buildPath.
     */
    fun revokePushSubscription(userId: String, endpoint: String): RevokePushSubscriptionResponse {
        val path = buildPath(
            basePath = "/v1/users/${pathSegment(userId, "user_id")}/push-subscriptions",
            query = mapOf("endpoint" to requireQueryValue(endpoint, "endpoint")),
        )
        return delete(path)
    }

    /**
     * Paging is keyset-style: the cursor is the created-at and conversation id pair, and each part
     * is sent only when given.
     */
    fun listConversations(
        limit: Int? = null,
        beforeCreatedAt: String? = null,
        beforeConversationId: String? = null,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationListResponse {
        val query = linkedMapOf<String, String>()
        // A limit of zero or below is left out rather than sent, so the server's own default
        // applies.
        if (limit != null && limit > 0) {
            query["limit"] = limit.toString()
        }
        // Blank cursors are dropped after trimming. For example, beforeCreatedAt = "  " adds no
        // before_created_at.
        beforeCreatedAt?.trim()?.takeIf(String::isNotEmpty)?.let {
            query["before_created_at"] = it
        }
        beforeConversationId?.trim()?.takeIf(String::isNotEmpty)?.let {
            query["before_conversation_id"] = it
        }
        // With no usable arguments the map stays empty and the path is plain "/v1/chats".
        val path = buildPath(basePath = "/v1/chats", query = query)
        return get(path, validateAccessToken = validateAccessToken)
    }

    /**
     * The peer id goes in the request body, not the path. It is still trimmed and checked for
     * blanks and "/" by requireIdentifier.
     */
    fun createDirectConversation(
        peerUserId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): CreateDirectConversationResponse =
        post(
            path = "/v1/chats/direct",
            request = CreateDirectConversationRequest(peerUserId = requireIdentifier(peerUserId, "peer_user_id")),
            validateAccessToken = validateAccessToken,
        )

    fun deleteDirectConversation(chatId: String): DeleteDirectConversationResponse =
        delete(
            "/v1/chats/direct/${pathSegment(chatId, "chat_id")}",
        )

    /**
     * Unlike createDirectConversation, there is no validateAccessToken parameter here, so post
     * receives null for it.
     */
    fun createSecretConversation(peerUserId: String): CreateSecretConversationResponse =
        post(
            "/v1/secret-chats",
            CreateSecretConversationRequest(peerUserId = requireIdentifier(peerUserId, "peer_user_id")),
        )

    fun createGroupConversation(
        request: CreateGroupConversationRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): CreateGroupConversationResponse =
        post("/v1/chats/groups", request, validateAccessToken = validateAccessToken)

    fun createChannelConversation(request: CreateChannelConversationRequest): CreateChannelConversationResponse =
        post("/v1/channels", request)

    /**
     * The group id goes in the path and the user id in a MembershipMutationRequest body. Both are
     * trimmed and must be non-blank and free of "/".
     */
    fun addGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): GroupMembershipMutationResponse =
        post(
            "/v1/chats/groups/${pathSegment(groupId, "group_id")}/members",
            MembershipMutationRequest(userId = requireIdentifier(userId, "user_id")),
            validateAccessToken = validateAccessToken,
        )

    fun addChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse =
        post(
            "/v1/channels/${pathSegment(channelId, "channel_id")}/subscribers",
            MembershipMutationRequest(userId = requireIdentifier(userId, "user_id")),
        )

    /**
     * Here both ids are path segments, so the DELETE carries no body.
     */
    fun removeGroupMember(
        groupId: String,
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): GroupMembershipMutationResponse =
        delete(
            "/v1/chats/groups/${pathSegment(groupId, "group_id")}/members/${pathSegment(userId, "user_id")}",
            validateAccessToken = validateAccessToken,
        )

    fun removeChannelSubscriber(channelId: String, userId: String): ChannelSubscriberMutationResponse =
        delete(
            "/v1/channels/${pathSegment(channelId, "channel_id")}/subscribers/${pathSegment(userId, "user_id")}",
        )

    /**
     * Uses the put helper, which takes no validateAccessToken, so metadata updates cannot pass
     * one.
     */
    fun updateGroupConversationMetadata(
        groupId: String,
        request: ConversationMetadataUpdateRequest,
    ): GroupMembershipMutationResponse =
        put(
            "/v1/chats/groups/${pathSegment(groupId, "group_id")}",
            request,
        )

    fun updateChannelConversationMetadata(
        channelId: String,
        request: ConversationMetadataUpdateRequest,
    ): ChannelSubscriberMutationResponse =
        put(
            "/v1/channels/${pathSegment(channelId, "channel_id")}",
            request,
        )

    /**
     * Closing is a bodyless POST to .../close, while removeGroupConversation below is a DELETE on
     * the group path itself. Both decode a ConversationLifecycleResponse.
     */
    fun closeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationLifecycleResponse =
        postEmpty(
            "/v1/chats/groups/${pathSegment(groupId, "group_id")}/close",
            validateAccessToken = validateAccessToken,
        )

    fun removeGroupConversation(
        groupId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationLifecycleResponse =
        delete(
            "/v1/chats/groups/${pathSegment(groupId, "group_id")}",
            validateAccessToken = validateAccessToken,
        )

    fun closeChannelConversation(channelId: String): ConversationLifecycleResponse =
        postEmpty(
            "/v1/channels/${pathSegment(channelId, "channel_id")}/close",
        )

    fun removeChannelConversation(channelId: String): ConversationLifecycleResponse =
        delete(
            "/v1/channels/${pathSegment(channelId, "channel_id")}",
        )

    /**
     * Pages backwards by message sequence rather than by timestamp.
     */
    fun listMessages(
        chatId: String,
        limit: Int? = null,
        beforeSequence: Long? = null,
    ): MessageListResponse {
        val query = linkedMapOf<String, String>()
        if (limit != null && limit > 0) {
            query["limit"] = limit.toString()
        }
        // Zero is a valid cursor and is sent, whereas negative values are dropped. For example,
        // beforeSequence = 0 gives "before_sequence=0" and -1 gives nothing.
        if (beforeSequence != null && beforeSequence >= 0L) {
            query["before_sequence"] = beforeSequence.toString()
        }
        val path = buildPath(
            basePath = "/v1/chats/${pathSegment(chatId, "chat_id")}/messages",
            query = query,
        )
        return get(path)
    }

    fun listMessageContext(
        chatId: String,
        aroundSequence: Long,
        before: Int? = null,
        after: Int? = null,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): MessageContextResponse {
        // around_sequence is always sent, even if negative. before and after are added only when
        // zero or above.
        val query = linkedMapOf("around_sequence" to aroundSequence.toString())
        before?.takeIf { it >= 0 }?.let { query["before"] = it.toString() }
        after?.takeIf { it >= 0 }?.let { query["after"] = it.toString() }
        val path = buildPath(
            basePath = "/v1/chats/${pathSegment(chatId, "chat_id")}/messages/context",
            query = query,
        )
        return get(path, validateAccessToken = validateAccessToken)
    }

    /**
     * The chat id goes under /v1/receipts/chats/, not /v1/chats/.
     */
    fun getConversationReceiptSummary(
        chatId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ConversationReceiptSummary =
        get(
            "/v1/receipts/chats/${pathSegment(chatId, "chat_id")}/summary",
            validateAccessToken = validateAccessToken,
        )

    /**
     * The read marker is the message sequence in the body. This method and
     * markConversationDelivered differ only in their final path segment.
     */
    fun markConversationRead(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ReceiptSummary =
        post(
            "/v1/receipts/chats/${pathSegment(chatId, "chat_id")}/read",
            MarkReceiptRequest(sequence = sequence),
            validateAccessToken = validateAccessToken,
        )

    fun markConversationDelivered(
        chatId: String,
        sequence: Long,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ReceiptSummary =
        post(
            "/v1/receipts/chats/${pathSegment(chatId, "chat_id")}/delivered",
            MarkReceiptRequest(sequence = sequence),
            validateAccessToken = validateAccessToken,
        )

    /**
     * Shares its endpoint with sendSecretMessage. Only the request type, and so the JSON shape,
     * tells the two apart.
     */
    fun sendChatMessage(
        chatId: String,
        request: SendChatMessageRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ChatMessageDto =
        post(
            "/v1/chats/${pathSegment(chatId, "chat_id")}/messages",
            request,
            validateAccessToken = validateAccessToken,
        )

    fun sendSecretMessage(chatId: String, request: SecretMessageRequest): ChatMessageDto =
        post("/v1/chats/${pathSegment(chatId, "chat_id")}/messages", request)

    /**
     * The new text is sent unchanged as {"body": ...}. Unlike ids, it is neither trimmed nor
     * checked for blanks.
     */
    fun editChatMessage(
        chatId: String,
        messageId: String,
        body: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ChatMessageDto =
        patch(
            "/v1/chats/${pathSegment(chatId, "chat_id")}/messages/${pathSegment(messageId, "message_id")}",
            mapOf("body" to body),
            validateAccessToken = validateAccessToken,
        )

    fun deleteChatMessage(chatId: String, messageId: String): ChatMessageDto =
        delete("/v1/chats/${pathSegment(chatId, "chat_id")}/messages/${pathSegment(messageId, "message_id")}")

    /**
     * The raw reply string goes to decodeSafeInitiateMediaUploadResponse rather than the generic
     * decoder used by the helpers.
     */
    fun initiateMediaUpload(
        request: InitiateMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): InitiateMediaUploadResponse =
        decodeSafeInitiateMediaUploadResponse(httpClient.json,
            httpClient.execute(
                method = "POST",
                path = "/v1/uploads",
                bodyJson = httpClient.json.encodeToString(
                    InitiateMediaUploadRequest.serializer(),
                    request,
                ),
                validateAccessToken = validateAccessToken,
            ),
        )

    /**
     * Finalizing follows initiateMediaUpload and uploadMediaBinary, using the upload id as a path
     * segment.
     */
    fun finalizeMediaUpload(
        uploadId: String,
        request: FinalizeMediaUploadRequest,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): FinalizeMediaUploadResponse =
        decodeSafeFinalizeMediaUploadResponse(httpClient.json,
            httpClient.execute(
                method = "POST",
                path = "/v1/uploads/${pathSegment(uploadId, "upload_id")}/finalize",
                bodyJson = httpClient.json.encodeToString(
                    FinalizeMediaUploadRequest.serializer(),
                    request,
                ),
                validateAccessToken = validateAccessToken,
            ),
        )

    /**
     * Sends raw bytes through executeBytes, not JSON, so the content type must be derived here.
     */
    fun uploadMediaBinary(
        uploadPath: String,
        method: String,
        bytes: ByteArray,
        mimeType: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): UploadBinaryResponse {
        // The method is normalized before the check, so " put " passes as "PUT" and anything else,
        // such as "PATCH", throws.
        val normalizedMethod = method.trim().uppercase()
        require(normalizedMethod == "PUT" || normalizedMethod == "POST") {
            "binary upload method must be PUT or POST"
        }
        // Parameters and case are stripped. For example, "Image/JPEG; charset=x" becomes
        // "image/jpeg", and a blank or ";foo" value falls back to application/octet-stream.
        val contentType = mimeType.trim().lowercase().substringBefore(";").trim()
            .ifEmpty { "application/octet-stream" }
        // uploadPath is only trimmed and required non-blank. It is passed as given, without the id
        // checks or encoding used for other paths.
        return decodeSafeUploadBinaryResponse(httpClient.json,
            httpClient.executeBytes(
                method = normalizedMethod,
                path = requireQueryValue(uploadPath, "binary_upload_url"),
                body = bytes,
                contentType = contentType,
                validateAccessToken = validateAccessToken,
            ),
        )
    }

    /**
     * The metadata reply is decoded by decodeSafeMediaAssetResponse, while the binary and preview
     * variants below return a GatewayBinaryResponse undecoded.
     */
    fun getMediaAsset(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): MediaAssetResponse =
        decodeSafeMediaAssetResponse(httpClient.json,
            httpClient.execute(
                method = "GET",
                path = mediaAssetPath(assetId, context),
            ),
        )

    fun getMediaAssetBinary(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): GatewayBinaryResponse =
        httpClient.executeBinary(
            method = "GET",
            path = mediaAssetPath(assetId, context, binary = true),
        )

    /**
     * Builds the same URL that getMediaAssetBinary would request, without sending anything.
     */
    fun mediaAssetBinaryUrl(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): HttpUrl =
        httpClient.url(mediaAssetPath(assetId, context, binary = true))

    fun getMediaAssetPreview(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): GatewayBinaryResponse =
        httpClient.executeBinary(
            method = "GET",
            path = mediaAssetPath(assetId, context, preview = true),
        )

    /**
     * Matches the path used by getMediaAssetPreview, so the URL and the fetched content refer to
     * the same resource.
     */
    fun mediaAssetPreviewUrl(
        assetId: String,
        context: MediaAssetReadContext? = null,
    ): HttpUrl =
        httpClient.url(mediaAssetPath(assetId, context, preview = true))

    /**
     * Reified so that decodeFromString can find the serializer for TResponse at each call site.
     * The body is decoded with no other processing.
     */
    private inline fun <reified TResponse> get(
        path: String,
        noinline validateAccessToken: ((String?) -> Unit)? = null,
    ): TResponse {
        val body = httpClient.execute(
            method = "GET",
            path = path,
            validateAccessToken = validateAccessToken,
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * Both directions are resolved from the reified types. The request serializer is looked up
     * through the json instance's serializersModule, so a Map<String, String> body is encoded as a
     * JSON object.
     */
    private inline fun <reified TRequest, reified TResponse> post(
        path: String,
        request: TRequest,
        requireAuth: Boolean = true,
        accept: String? = null,
        noinline validateAccessToken: ((String?) -> Unit)? = null,
    ): TResponse {
        val body = httpClient.execute(
            method = "POST",
            path = path,
            bodyJson = httpClient.json.encodeToString(httpClient.json.serializersModule.serializer(), request),
            requireAuth = requireAuth,
            accept = accept,
            validateAccessToken = validateAccessToken,
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * Same as post but sends no bodyJson, for action endpoints such as .../close.
     */
    private inline fun <reified TResponse> postEmpty(
        path: String,
        noinline validateAccessToken: ((String?) -> Unit)? = null,
    ): TResponse {
        val body = httpClient.execute(
            method = "POST",
            path = path,
            validateAccessToken = validateAccessToken,
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * Every DELETE here that returns a value decodes its reply. removeContact calls execute
     * directly because it returns nothing.
     */
    private inline fun <reified TResponse> delete(
        path: String,
        noinline validateAccessToken: ((String?) -> Unit)? = null,
    ): TResponse {
        val body = httpClient.execute(
            method = "DELETE",
            path = path,
            validateAccessToken = validateAccessToken,
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * Unlike the other body-carrying helpers, this one neither forwards requireAuth nor accepts
     * validateAccessToken.
     */
    private inline fun <reified TRequest, reified TResponse> put(
        path: String,
        request: TRequest,
    ): TResponse {
        val body = httpClient.execute(
            method = "PUT",
            path = path,
            bodyJson = httpClient.json.encodeToString(httpClient.json.serializersModule.serializer(), request),
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * Used both for the typed Map bodies in updateDiscoveryConsent and editChatMessage; the
     * serializer comes from the reified TRequest.
     */
    private inline fun <reified TRequest, reified TResponse> patch(
        path: String,
        request: TRequest,
        noinline validateAccessToken: ((String?) -> Unit)? = null,
    ): TResponse {
        val body = httpClient.execute(
            method = "PATCH",
            path = path,
            bodyJson = httpClient.json.encodeToString(httpClient.json.serializersModule.serializer(), request),
            validateAccessToken = validateAccessToken,
        )
        return httpClient.json.decodeFromString(body)
    }

    /**
     * GET variant of the discovery search. It decodes the wire shape and maps it exactly as the
     * POST searches do.
     */
    private fun discoverySearch(path: String): DiscoverySearchResponse {
        val body = httpClient.execute(
            method = "GET",
            path = path,
            validateAccessToken = null,
        )
        return httpClient.json.decodeFromString<DiscoverySearchWireResponse>(body).toDiscoverySearchResponse()
    }

    /**
     * Results whose toDiscoveryResult returns null are dropped. The cursor is copied unchanged, so
     * a page can shrink without ending the paging.
     */
    private fun DiscoverySearchWireResponse.toDiscoverySearchResponse(): DiscoverySearchResponse =
        DiscoverySearchResponse(results = results.mapNotNull { it.toDiscoveryResult() }, nextCursor = nextCursor)

    /**
     * Builds the asset path for metadata, binary or preview, appending the conversation context
     * only when its conversationId has content.
     */
    private fun mediaAssetPath(
        assetId: String,
        context: MediaAssetReadContext?,
        binary: Boolean = false,
        preview: Boolean = false,
    ): String {
        // The two flags choose mutually exclusive suffixes, so setting both is rejected rather
        // than one silently winning.
        require(!(binary && preview)) { "media asset path can request binary or preview, not both" }
        val basePath = "/v1/media/assets/${pathSegment(assetId, "asset_id")}"
        val path = when {
            binary -> "$basePath/binary"
            preview -> "$basePath/preview"
            else -> basePath
        }
        // A null context or a blank conversationId leaves the path without any query, which drops
        // purpose as well.
        context ?: return path
        if (context.conversationId.trim().isEmpty()) {
            return path
        }
        // For example, asset "a b" with binary = true, conversationId "c1" and purpose wireName
        // "p" gives "/v1/media/assets/a%20b/binary?conversation_id=c1&purpose=p". A conversationId
        // containing "/" throws.
        return buildPath(
            basePath = path,
            query = linkedMapOf(
                "conversation_id" to requireIdentifier(context.conversationId, "conversation_id"),
                "purpose" to context.purpose.wireName,
            ),
        )
    }

    /**
     * Keys and values are both encoded, and the pairs appear in the map's iteration order, which
     * is insertion order for the linkedMapOf maps used here.
     */
    private fun buildPath(basePath: String, query: Map<String, String>): String =
        if (query.isEmpty()) {
            basePath
        } else {
            // For example, {"q" to "a&b", "type" to "all"} gives "?q=a%26b&type=all".
            basePath + query.entries.joinToString(prefix = "?", separator = "&") { (key, value) ->
                "${queryEncode(key)}=${queryEncode(value)}"
            }
        }

    /**
     * Validates first, then encodes, so ids with spaces or '?' are escaped rather than changing
     * the URL's structure. For example, "x?y" becomes "x%3Fy".
     */
    private fun pathSegment(value: String, fieldName: String): String =
        queryEncode(requireIdentifier(value, fieldName))

    /**
     * Trims before both checks, so leading and trailing whitespace is accepted and removed, and a
     * value of only spaces counts as empty.
     */
    private fun requireIdentifier(value: String, fieldName: String): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty()) { "$fieldName must not be empty" }
        // Rejecting "/" keeps an id from adding extra path levels, even though encoding would
        // otherwise escape it.
        require(!normalized.contains("/")) { "$fieldName contains invalid path separator" }
        return normalized
    }

    private fun requireCanonicalUserId(value: String, fieldName: String): String {
        val normalized = requireIdentifier(value, fieldName)
        // Applies after requireIdentifier, so the prefix check sees the trimmed value.
        require(normalized.startsWith("usr_")) { "$fieldName must be a canonical user id" }
        // Edge whitespace is already trimmed, so this catches only interior whitespace. For
        // example, " usr_a b" fails here, while " usr_ab " passes as "usr_ab".
        require(!normalized.contains(Regex("\\s"))) { "$fieldName contains invalid whitespace" }
        return normalized
    }

    /**
     * Unlike requireIdentifier, this allows "/" because query values and upload URLs are escaped
     * or passed whole, not split into path segments.
     */
    private fun requireQueryValue(value: String, fieldName: String): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty()) { "$fieldName must not be empty" }
        return normalized
    }

    // URLEncoder produces form encoding; spaces must be %20 in paths and query strings.
    private fun queryEncode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
