/*
 * Reads and updates the signed-in user's profile and reads public profiles through the gateway,
 * keeping avatar bytes in an optional local binary cache. Each scoped operation captures an
 * account cache scope from the constructor's providers, checks it before and after each gateway
 * call or cache step, and passes the scope's token reader to the gateway. Avatar reads try the
 * cache first, then the network, and write what they fetch back to the cache.
 */
package net.dalritec.android.feature.profile

import net.dalritec.android.core.cache.AccountCacheScope
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.cache.captureAccountCacheScope
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.model.AvatarBinary
import net.dalritec.android.core.model.publicProfileAvatarKey
import net.dalritec.android.core.model.selfProfileAvatarKey
import net.dalritec.android.core.network.GatewayBinaryResponse
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.ui.ThemePreference

class ProfileRepository(
    private val gateway: ProfileGateway,
    private val binaryCache: LocalBinaryCache? = null,
    private val cacheOwnerId: () -> String = { "" },
    private val accessTokenProvider: (() -> String?)? = null,
    private val sessionGeneration: (() -> Long)? = null,
    private val readSessionState: (() -> SessionState)? = null,
) {
    fun loadSelfProfile(): SelfProfile = gateway.getSelfProfile()

    internal fun captureScope(): AccountCacheScope =
        captureAccountCacheScope(cacheOwnerId, accessTokenProvider, sessionGeneration, readSessionState)

    internal fun saveDisplayName(
        displayName: String,
        scope: AccountCacheScope = captureScope(),
    ): SelfProfile =
        patchSelfProfile(PatchSelfProfileRequest(displayName = normalizeDisplayName(displayName)), scope)

    internal fun saveNickname(nickname: String, scope: AccountCacheScope = captureScope()): SelfProfile =
        patchSelfProfile(PatchSelfProfileRequest(nickname = nickname.trim()), scope)

    internal fun saveLocale(locale: SupportedLocale, scope: AccountCacheScope = captureScope()): SelfProfile =
        patchSelfProfile(PatchSelfProfileRequest(locale = locale.languageTag), scope)

    internal fun saveTheme(theme: ThemePreference, scope: AccountCacheScope = captureScope()): SelfProfile =
        patchSelfProfile(PatchSelfProfileRequest(theme = theme.wireName), scope)

    // The scope is checked both before the request and after the reply, and the token is read
    // through the scope only when the gateway asks for it.
    private fun patchSelfProfile(request: PatchSelfProfileRequest, scope: AccountCacheScope): SelfProfile {
        scope.requireCurrent()
        val profile = gateway.patchSelfProfile(request, scope::requireAccessToken)
        scope.requireCurrent()
        return profile
    }

    internal fun replaceAvatar(
        input: ProfileAvatarUploadInput,
        scope: AccountCacheScope = captureScope(),
    ): SelfProfile {
        scope.requireCurrent()
        val validated = ProfileAvatarPolicy.validate(input)
        // The cache key is built from the scope captured before the upload, not from a later one.
        val avatarKey = scope.key("profile-avatar", selfProfileAvatarKey())
        val profile = gateway.replaceSelfAvatar(validated, scope::requireAccessToken)
        scope.requireCurrent()
        // Stores the uploaded bytes under the self-avatar key so a later self-avatar read is
        // answered from the cache; cache write errors are swallowed.
        cacheAvatarBinary(avatarKey, validated.bytes, validated.mimeType, scope)
        scope.requireCurrent()
        return profile
    }

    internal fun clearAvatar(scope: AccountCacheScope = captureScope()): SelfProfile {
        scope.requireCurrent()
        val key = scope.key("profile-avatar", selfProfileAvatarKey())
        // Patching avatarUrl to an empty string clears the avatar, and the cached copy is then
        // removed under the same key.
        val profile = gateway.patchSelfProfile(PatchSelfProfileRequest(avatarUrl = ""), scope::requireAccessToken)
        scope.requireCurrent()
        binaryCache?.remove(key, scope::requireCurrent)
        scope.requireCurrent()
        return profile
    }

    // Any failure, a missing profile included, yields null.
    fun loadPublicProfile(userId: String): PublicUserProfile? =
        runCatching { gateway.getPublicProfile(userId) }.getOrNull()

    internal fun loadPublicProfile(userId: String, scope: AccountCacheScope): PublicUserProfile? {
        scope.requireCurrent()
        val profile = runCatching { gateway.getPublicProfile(userId, scope::requireAccessToken) }.getOrNull()
        scope.requireCurrent()
        return profile
    }

    fun loadSelfAvatar(key: String = selfProfileAvatarKey()): AvatarBinary? =
        loadAvatar(key) { gateway.getSelfAvatar() }

    fun loadPublicAvatar(userId: String): AvatarBinary? {
        // Throws IllegalArgumentException for a blank id or one with a slash or whitespace, before
        // any cache or network access.
        val profileUserId = requireProfileUserId(userId)
        return loadAvatar(publicProfileAvatarKey(profileUserId)) { gateway.getPublicAvatar(profileUserId) }
    }

    private fun loadAvatar(
        key: String,
        load: () -> GatewayBinaryResponse,
    ): AvatarBinary? {
        val scope = captureScope()
        val cacheKey = scope.key("profile-avatar", key.trim())
        // A cache hit returns a copy of the cached bytes under the caller's untrimmed key, while
        // the lookup itself uses the trimmed key.
        binaryCache?.read(cacheKey)?.let { cached ->
            val binary = AvatarBinary(key, cached.bytes.copyOf(), cached.mimeType)
            scope.requireCurrent()
            return binary
        }

        scope.requireCurrent()
        // Not-found and empty responses give null, and nothing is cached for them.
        val binary = avatarOrNull(key, load)
        scope.requireCurrent()
        binary?.let { cacheAvatarBinary(cacheKey, it.bytes, it.mimeType, scope) }
        scope.requireCurrent()
        return binary
    }

    private fun cacheAvatarBinary(
        cacheKey: String,
        bytes: ByteArray,
        mimeType: String?,
        scope: AccountCacheScope,
    ) {
        // runCatching swallows every write error, a failed scope check inside the write included,
        // so callers check the scope again afterwards.
        runCatching {
            binaryCache?.write(cacheKey, bytes, mimeType, scope::requireCurrent)
        }
    }

    companion object {
        /**
         * Trims and collapses each run of whitespace into one space: "  a   b " becomes "a b".
         */
        fun normalizeDisplayName(displayName: String): String =
            displayName.trim().split(Regex("\\s+")).filter(String::isNotEmpty).joinToString(" ")
    }
}
