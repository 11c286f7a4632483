/*
 * Implements ProfileGateway on top of GatewayHttpClient by calling the /v1/profile and
 * /v1/profiles endpoints. JSON responses are decoded with the client's shared json instance into a
 * DTO or summary, then mapped to a domain type. The profile write methods and getPublicProfile
 * pass an optional validateAccessToken callback through to the client. The avatar reads return the
 * GatewayBinaryResponse without decoding it.
 */
package net.dalritec.android.feature.profile

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.dalritec.android.core.model.UserProfileSummary
import net.dalritec.android.core.network.GatewayBinaryResponse
import net.dalritec.android.core.network.GatewayHttpClient

class GatewayProfileGateway(
    private val httpClient: GatewayHttpClient,
) : ProfileGateway {
    override fun getSelfProfile(): SelfProfile = httpClient.json.decodeFromString<SelfProfileDto>(
        httpClient.execute(
            "GET",
            "/v1/profile",
        ),
    ).toSelfProfile()

    override fun patchSelfProfile(
        request: PatchSelfProfileRequest,
        validateAccessToken: ((String?) -> Unit)?,
    ): SelfProfile = httpClient.json.decodeFromString<SelfProfileDto>(
        httpClient.execute(
            "PATCH",
            "/v1/profile",
            httpClient.json.encodeToString(request),
            validateAccessToken = validateAccessToken,
        ),
    ).toSelfProfile()

    /**
     * Sends the avatar as a multipart file part named avatar on the same PATCH /v1/profile used
     * for field updates, so the response decodes as the self profile; filename, bytes and MIME
     * type are passed through as given.
     */
    override fun replaceSelfAvatar(
        input: ProfileAvatarUploadInput,
        validateAccessToken: ((String?) -> Unit)?,
    ): SelfProfile = httpClient.json.decodeFromString<SelfProfileDto>(
        httpClient.executeMultipartFile(
            "PATCH",
            "/v1/profile",
            "avatar",
            input.filename,
            input.bytes,
            input.mimeType,
            validateAccessToken = validateAccessToken,
        ),
    ).toSelfProfile()

    override fun getPublicProfile(
        userId: String,
        validateAccessToken: ((String?) -> Unit)?,
    ): PublicUserProfile {
        // The value from requireProfileUserId is used both in the request path and in the mapping,
        // so the two always see the same id.
        val publicUserId = requireProfileUserId(userId)
        return httpClient.json.decodeFromString<UserProfileSummary>(
            httpClient.execute(
                "GET",
                "/v1/profiles/${pathSegment(publicUserId)}",
                validateAccessToken = validateAccessToken,
            ),
        ).toPublicUserProfile(publicUserId)
    }

    override fun getSelfAvatar(): GatewayBinaryResponse =
        httpClient.executeBinary(
            "GET",
            "/v1/profile/avatar",
        )

    override fun getPublicAvatar(userId: String): GatewayBinaryResponse =
        httpClient.executeBinary(
            "GET",
            "/v1/profiles/${pathSegment(requireProfileUserId(userId))}/avatar",
        )
}
