/*
 * Declares the calls that read and change the user's own profile and avatar, and read another
 * user's public profile and avatar, by user id.
 */
package net.dalritec.android.feature.profile

import net.dalritec.android.core.network.GatewayBinaryResponse

interface ProfileGateway {
    fun getSelfProfile(): SelfProfile

    fun getSelfAvatar(): GatewayBinaryResponse

    /**
     * The patch, avatar replacement and public lookup calls can take an optional callback that is
     * given a nullable access token. The other three calls take no callback.
     */
    fun patchSelfProfile(request: PatchSelfProfileRequest, validateAccessToken: ((String?) -> Unit)? = null): SelfProfile

    fun replaceSelfAvatar(input: ProfileAvatarUploadInput, validateAccessToken: ((String?) -> Unit)? = null): SelfProfile

    fun getPublicProfile(userId: String, validateAccessToken: ((String?) -> Unit)? = null): PublicUserProfile

    fun getPublicAvatar(userId: String): GatewayBinaryResponse
}
