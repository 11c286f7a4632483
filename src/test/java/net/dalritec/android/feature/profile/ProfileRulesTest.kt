/*
 * Pins down how an avatar upload is normalised or refused, and how the repository fetches, caches
 * and reports avatars and profile edits. validate wraps the policy call, and rejected expects an
 * IllegalArgumentException from it. FakeGateway records every avatar read and every patch. The
 * second test uses those records to count gateway calls over a series of loads, with a cache kept
 * in a fresh temporary directory.
 */
package net.dalritec.android.feature.profile

import java.nio.file.Files
import net.dalritec.android.core.cache.LocalBinaryCache
import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.network.GatewayBinaryResponse
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.ui.ThemePreference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** ProfileAvatarPolicy's rules and ProfileRepository's avatar loading, against a fake gateway. */
class ProfileRulesTest {
    /**
     * The body bytes are all 1 and only their count matters; the default of 10 bytes is a valid
     * size.
     */
    private fun validate(mimeType: String, size: Int = 10, filename: String = "me.png") =
        ProfileAvatarPolicy.validate(ProfileAvatarUploadInput(filename, mimeType, ByteArray(size) { 1 }))

    /**
     * The assertion message names all three inputs, so a looped case that unexpectedly passes says
     * which one it was.
     */
    private fun rejected(mimeType: String = "image/png", size: Int = 10, filename: String = "me.png") {
        assertThrows("$mimeType $size $filename", IllegalArgumentException::class.java) { validate(mimeType, size, filename) }
    }

    @Test
    fun avatarsMustBeSmallJpegPngOrWebpWithAPlainName() {
        // The type is trimmed, lower-cased and cut at ';' before it is checked.
        assertEquals("image/png", validate(" Image/PNG; q=1").mimeType)
        assertEquals("image/jpeg", validate("image/jpeg").mimeType)
        assertEquals("image/webp", validate("image/webp").mimeType)
        // Wildcards and the empty type are refused like any type outside the three.
        for (type in listOf("image/gif", "image/svg+xml", "text/plain", "", "image/*")) rejected(mimeType = type)

        // The limit is inclusive: 5 MiB, which is 5_242_880 bytes, passes, and one byte more
        // fails. An empty body fails too.
        assertEquals(5 * 1024 * 1024, validate("image/png", 5 * 1024 * 1024).bytes.size)
        rejected(size = 5 * 1024 * 1024 + 1)
        rejected(size = 0)

        // The directory part is dropped, leaving me.png.
        assertEquals("me.png", validate("image/png", filename = "C:\\pics/me.png").filename)
        // The three control characters between a and b collapse to one space, and the outer spaces
        // are trimmed.
        assertEquals("a b.png", validate("image/png", filename = " a\u0000\u001f\tb.png ").filename)
        // When no usable name is left, it falls back to avatar plus the extension matching the
        // MIME type.
        assertEquals("avatar.jpg", validate("image/jpeg", filename = "pics/").filename)
        assertEquals("avatar.webp", validate("image/webp", filename = "  ").filename)
        assertEquals("avatar.png", validate("image/png", filename = "").filename)
        // The limit is counted in UTF-8 bytes, not characters: 90 'é' make 180 bytes and pass, and
        // one more ASCII letter makes 181 and fails.
        assertEquals(180, validate("image/png", filename = "é".repeat(90)).filename.toByteArray().size)
        rejected(filename = "é".repeat(90) + "a")
        // Names made only of dot segments are refused rather than replaced with the fallback.
        rejected(filename = "..")
        rejected(filename = "pics/.")
    }

    /**
     * Answers every profile read with one fixed profile and records what reaches the network side.
     */
    private class FakeGateway : ProfileGateway {
        val avatarReads = mutableListOf<String>()
        val patches = mutableListOf<PatchSelfProfileRequest>()
        /**
         * While set, every public avatar read throws this, but only after the read has been
         * recorded.
         */
        var avatarFailure: GatewayError? = null
        private val profile = SelfProfile("Ann", "", "", "", "", SupportedLocale.Ru, ThemePreference.Light)

        override fun getSelfProfile() = profile
        /**
         * Self avatar reads go through the same path, so they would be recorded as "self".
         */
        override fun getSelfAvatar(): GatewayBinaryResponse = getPublicAvatar("self")
        override fun patchSelfProfile(request: PatchSelfProfileRequest, validateAccessToken: ((String?) -> Unit)?) =
            profile.also { patches += request }
        override fun replaceSelfAvatar(input: ProfileAvatarUploadInput, validateAccessToken: ((String?) -> Unit)?) = profile
        override fun getPublicProfile(userId: String, validateAccessToken: ((String?) -> Unit)?) = error("not used")
        override fun getPublicAvatar(userId: String): GatewayBinaryResponse {
            avatarReads += userId
            avatarFailure?.let { throw it }
            // usr_none gets an empty body with no type. Any other id gets two bytes and a
            // space-padded type that the repository is expected to trim.
            return if (userId == "usr_none") GatewayBinaryResponse(ByteArray(0), null) else GatewayBinaryResponse(byteArrayOf(1, 2), " image/png ")
        }
    }

    @Test
    fun avatarsAreFetchedOnceThenServedFromTheCache() {
        val gateway = FakeGateway()
        // The directory is new on each run, so the first load always reaches the gateway.
        val repository = ProfileRepository(gateway, LocalBinaryCache(Files.createTempDirectory("avatars").toFile()))
        // The id is trimmed before use, and the cache key is "profile:" plus the trimmed id.
        val first = repository.loadPublicAvatar(" usr_a ")!!
        assertEquals("profile:usr_a" to "image/png", first.key to first.mimeType)
        // This second load is served from the cache, because the read log below lists usr_a only
        // once.
        assertArrayEquals(byteArrayOf(1, 2), repository.loadPublicAvatar("usr_a")!!.bytes)
        // An empty body or a 404 means no avatar, and nothing is cached for it; other errors reach the caller.
        assertNull(repository.loadPublicAvatar("usr_none"))
        assertNull(repository.loadPublicAvatar("usr_none"))
        gateway.avatarFailure = GatewayError(404, "user_not_found", "")
        assertNull(repository.loadPublicAvatar("usr_b"))
        gateway.avatarFailure = GatewayError(500, "internal_error", "")
        assertThrows(GatewayError::class.java) { repository.loadPublicAvatar("usr_c") }
        // Five reads: usr_a once, usr_none twice because an empty result is not cached, then usr_b
        // and usr_c.
        assertEquals(listOf("usr_a", "usr_none", "usr_none", "usr_b", "usr_c"), gateway.avatarReads)
        // A blank id, an id with a slash and an id with a space are refused before any gateway
        // call, so the count stays at five.
        for (bad in listOf(" ", "usr_a/b", "usr a")) {
            assertThrows(bad, IllegalArgumentException::class.java) { repository.loadPublicAvatar(bad) }
        }
        assertEquals(5, gateway.avatarReads.size)

        // Each save sends a patch with only its own field. The display name is trimmed, with inner
        // whitespace runs collapsed to one space, and the enum values go out as lower-case codes.
        repository.saveDisplayName("  Ann \t  Lee ")
        repository.saveNickname("  ann_1 ")
        repository.saveLocale(SupportedLocale.En)
        repository.saveTheme(ThemePreference.Dark)
        assertEquals(
            listOf(
                PatchSelfProfileRequest(displayName = "Ann Lee"),
                PatchSelfProfileRequest(nickname = "ann_1"),
                PatchSelfProfileRequest(locale = "en"),
                PatchSelfProfileRequest(theme = "dark"),
            ),
            gateway.patches,
        )
    }
}
